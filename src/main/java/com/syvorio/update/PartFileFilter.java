/*
 * Accepts names ending in the partial-download suffix, and only when the listed directory's path
 * string exactly matches the one given at construction.
 */
package com.syvorio.update;

import java.io.File;
import java.io.FilenameFilter;

class PartFileFilter implements FilenameFilter {
	final UpdateManager owner;
	final File dir;
	PartFileFilter(UpdateManager owner, File dir){
		this.owner = owner;
		this.dir = dir;
	}
	
	public boolean accept(File dir, String filename) {
		if(dir.getPath().equals(this.dir.getPath())){
			return filename.endsWith(UpdateConstants.DOWNLOAD_PART_SUFIX);
		}
		
		return false;
	}
}
