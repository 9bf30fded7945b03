/*
 * Accepts names ending in the APK suffix, except those ending with the owner's current download
 * file name, and only when the listed directory's path string equals the one given here.
 */
package com.syvorio.update;

import java.io.File;
import java.io.FilenameFilter;

class ApkFileFilter implements FilenameFilter {
	final UpdateManager owner;
	final File dir;
	ApkFileFilter(UpdateManager owner, File dir){
		this.owner = owner;
		this.dir = dir;
	}
	
	public boolean accept(File dir, String filename) {
		if(dir.getPath().equals(this.dir.getPath())){
			return filename.endsWith(UpdateConstants.APK_SUFIX) 
				&& !filename.endsWith(owner.downloadInfo.fileName);
		}
		
		return false;
	}
}
