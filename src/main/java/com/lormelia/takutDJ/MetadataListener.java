/*
 * Callback that receives a stream's MetadataInfo.
 */
package com.lormelia.takutDJ;

interface MetadataListener
{
  void onMetadataRetrieved(MetadataInfo info);
}
