/*
 * Runs as a MetadataLoadTask. load turns the stream url into its /7.html status page url, fetches
 * the page with a browser user agent and five-second timeouts, and parses the body. deliver then
 * reports failures through onFileStatus and always ends with onTrackLoaded, passing an empty info
 * when nothing was parsed.
 */
package com.lormelia.takutDJ;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a live stream's SHOUTcast v1 status page, scheme://host:port/7.html, whose body is
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
 * (the song title may hold commas).
 */
class ShoutcastMetadataTask
  extends MetadataLoadTask<String, MetadataInfo>
{
  static final int STATUS_UNREACHABLE = -1;
  static final int STATUS_NOT_STATUS_PAGE = -3;
  /** A status page is short; the url may be the stream itself, so reading stops here. */
  private static final int MAX_PAGE_CHARS = 8192;

  interface Listener
  {
    void onTrackLoaded(MetadataInfo info);

    /** url is the stream url given to execute; status is STATUS_UNREACHABLE or STATUS_NOT_STATUS_PAGE. */
    void onFileStatus(String url, int status);
  }

  private final Listener listener;

  ShoutcastMetadataTask(Listener listener)
  {
    this.listener = listener;
  }

  /** Returns the page's info, null when the answer is not a status page; IOException when unreachable. */
  @Override
  MetadataInfo load(String url)
    throws IOException
  {
    URL streamUrl = new URL(url);
    // Keeps the protocol, host and port; a url without a port gives -1, which URL takes as the
    // protocol's default port.
    URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
    HttpURLConnection connection = (HttpURLConnection)pageUrl.openConnection();
    try
    {
      // SHOUTcast v1 servers send the status page only to browsers
      connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      // A non-200 answer counts as not a status page rather than as unreachable.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
      {
        return null;
      }
      StringBuilder page = new StringBuilder();
      try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))
      {
        char[] buffer = new char[1024];
        int count;
        // The length check runs before each read, so the page can pass MAX_PAGE_CHARS by up to one
        // buffer less one, 1023 characters.
        while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1)
        {
          page.append(buffer, 0, count);
        }
      }
      return parse(page.toString());
    }
    finally
    {
      connection.disconnect();
    }
  }

  /** The info in a status page, or null when the text is not one. */
  static MetadataInfo parse(String page)
  {
    String lower = page.toLowerCase(Locale.ROOT);
    int start = lower.indexOf("<body>");
    // When <body> is missing, start is -1 and indexOf searches from 0, so the check below must
    // test start as well.
    int end = lower.indexOf("</body>", start);
    if (start < 0 || end < 0)
    {
      return null;
    }
    // The limit of 7 leaves any further commas in the title: "5,1,10,100,7,128,A, B" gives the
    // title "A, B".
    String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
    if (fields.length < 7)
    {
      return null;
    }
    try
    {
      MetadataInfo info = new MetadataInfo(fields[6].trim());
      // A single non-numeric count turns the whole page into null.
      info.currentListeners = Integer.parseInt(fields[0].trim());
      info.streamStatus = Integer.parseInt(fields[1].trim());
      info.peakListeners = Integer.parseInt(fields[2].trim());
      info.maxListeners = Integer.parseInt(fields[3].trim());
      info.uniqueListeners = Integer.parseInt(fields[4].trim());
      info.bitrate = Integer.parseInt(fields[5].trim());
      return info;
    }
    catch (NumberFormatException ex)
    {
      return null;
    }
  }

  @Override
  void deliver(MetadataInfo info)
  {
    if (info == null)
    {
      // A set error means load failed, so the server was unreachable; no error means it answered
      // with something other than a status page.
      listener.onFileStatus(param, error != null ? STATUS_UNREACHABLE : STATUS_NOT_STATUS_PAGE);
      info = MetadataInfo.empty();
    }
    listener.onTrackLoaded(info);
  }
}
