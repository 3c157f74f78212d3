package com.mivorio.dev230101.app279728;

/** A pending request for a track's metadata. */
public class MetadataRequest {
}
