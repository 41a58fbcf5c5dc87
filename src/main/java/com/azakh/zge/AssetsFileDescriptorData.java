/*
 * Holds an open descriptor with the offset and length of one file's bytes within it.
 */
package com.azakh.zge;

import java.io.FileDescriptor;

/**
 * Where a pack file lies for the engine: the open descriptor and the slice of it that holds the file.
 */
public class AssetsFileDescriptorData {
	public FileDescriptor FD;
	public long Offset;
	public long Length;
}
