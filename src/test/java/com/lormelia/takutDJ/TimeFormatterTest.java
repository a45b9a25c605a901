package com.lormelia.takutDJ;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest
{
  @Test
  public void formatsMinutesAndSecondsThenHours()
  {
    assertEquals("0:00", TimeFormatter.format(0));
    assertEquals("0:00", TimeFormatter.format(999));
    assertEquals("1:05", TimeFormatter.format(65000));
    assertEquals("59:59", TimeFormatter.format(3599000));
    assertEquals("1:00:05", TimeFormatter.format(3605000));
    assertEquals("10:01:00", TimeFormatter.format(36060000));
  }
}
