/*
 * Helpers for the update folder: one gathers files with a given suffix from the immediate
 * subdirectories of a directory, the other reads a whole text file and parses it as one JSON
 * object. Both report failure through their results: an empty list or null.
 */
package com.syvorio.wowreader.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMonitor
{
	public static final String TAG = "UpdateMonitor";
		
	//collects the files ending with the suffix from each subdirectory of dir
	public static List listFilesWithSuffix(File dir, String suffix)
	{
		// Only one level down is searched: dir/a/x.json is found, but dir/x.json and
		// dir/a/b/x.json are not.
		List fileList = new ArrayList();
		// dir must be an existing, readable directory; File.listFiles returns null otherwise.
		for(File file : dir.listFiles())
		{
			if(file.isDirectory())
			{
				File files[] = file.listFiles(new ExtensionFilter(suffix));
				for(File f : files)
				{
					fileList.add(f);
				}
			}
		}	
		return fileList;
	}
	
	public static JSONObject readJson(File file)	
	{
		StringBuffer buffer = new StringBuffer(); 
		
        FileReader fileReader = null; 
        BufferedReader bufReader = null; 
        
        try
        {
        	fileReader = new FileReader(file); 
        	bufReader = new BufferedReader(fileReader);
    		String line = null;
    		// readLine strips line breaks, so lines are joined with no separator; JSON does not
    		// depend on that whitespace.
    		while( (line = bufReader.readLine()) != null ) { 
    			buffer.append(line); 
    		}
    		
    		// The text must form a single JSON object; an array or malformed text throws
    		// JSONException, which is logged, and null is returned.
    		JSONObject jsonObj = new JSONObject(buffer.toString());
    		return jsonObj;
        }
        catch(IOException exc)
        {
			exc.printStackTrace();
        }
		catch (JSONException exc) 
		{
			exc.printStackTrace();		
		}
        finally 
        { 
        	 try
			{
				if( bufReader != null ) { 
	             bufReader.close(); 
	         	}		
				if( fileReader != null ) { 
	             fileReader.close(); 
	         	}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}       	 
        }
		
        // Reached only after an IOException or JSONException; on success the return inside the try
        // runs, after the finally block has closed the readers.
        return null;
	}
}
