/*
 * Describes a storage device by its mount point and size, and leaves availability, state and
 * directory lookups to subclasses. getFile builds a new File from the mount point on each call.
 */
package de.jalsatix.open;

import android.content.Context;

import java.io.File;

public abstract class Device {


	/**
	 * Set by subclasses; getFile and getMountPoint both read it as stored.
	 */
	protected String mMountPoint;
	protected Size mSize;
	
	public final File getFile() {
		return new File(mMountPoint);
	}
	public final Size getSize() {
		return mSize;
	}
	public final String getMountPoint() {
		return mMountPoint;
	}
	
	public abstract boolean isAvailable();
	public abstract boolean isWriteable();
	public abstract String getName();
	public abstract String getState();
	public abstract boolean isRemovable();
	public abstract File getCacheDir(Context context);
	public abstract File getFilesDir(Context context);
	public abstract File getFilesDir(Context context, String type);
	public abstract File getPublicDirectory(String type);
	

}
