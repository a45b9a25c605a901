/*
 * Kinds of player; STREAM is the only value.
 */
package com.lormelia.takutDJ;

enum PlayerType
{
  STREAM
}
