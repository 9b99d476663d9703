package setup;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class KFileDialogClass {

  public List fileList;
  private StringBuffer sbDirName;
  private String sTitle;
  public KFileDialogClass(String title) {
    sTitle = title;
    init();
  }
  public KFileDialogClass(){
    sTitle = "File List";
    init();
  }
  private void init() {
    sbDirName = new StringBuffer();
    fileList = new List(sTitle, List.IMPLICIT);
  }

  /**
   * Needs a selected entry; the result joins the current directory and that entry's trimmed name.
   */
  public String getPathName() {
    return
    sbDirName.toString()
      + fileList
      .getString(fileList.getSelectedIndex())
      .trim();
  }
  public void openNext() {
      int i = fileList.getSelectedIndex();
      // Only entries ending in '/' or the ".." entry are opened; other entries are ignored here.
      if(fileList.getString(i).endsWith("/")
	 || (0 == fileList.getString(i).compareTo("..")))
	{
	  open(fileList.getString(i).trim());
	}
  }
  public void dummyAccess() {
    FileSystemRegistry.listRoots();
  }
  /**
   * Fills the list with the roots only when it is still empty, so a reopened dialog keeps its last
   * directory.
   */
  public void openRoot2() {
    if(0 == fileList.size()) {
      openRoot();
    }
  }
  public void openRoot() {
    
     Image im = null;
     Enumeration en = FileSystemRegistry.listRoots();
     fileList.deleteAll();
     while(en.hasMoreElements()){
         String fn = (String)en.nextElement();
         fileList.append(fn, im);
     }
     if(sbDirName.length() > 0) {
	sbDirName.delete(0, sbDirName.length());
     }
     fileList.setTitle(sTitle);
  }
  public void open(String dir) {
    Image im = null;
    FileConnection fcDir = null;
    // The path as it stands for the list on screen, put back if this listing fails.
    String sDir = sbDirName.toString();
    try { 
      if(0 == dir.compareTo("..")) {
	// Searches for the '/' before the trailing one: from "e:/docs/" it finds index 2 and trims to
	// "e:/"; from a root such as "e:/" it finds none and goes back to the list of roots.
	int indx
	  = sbDirName.toString().lastIndexOf('/', sbDirName.length()-2);
	if (indx < 0) {
	  openRoot();
	  return;
	}
	sbDirName.delete(indx+1, sbDirName.length());
	fcDir =
	  (FileConnection)Connector
	  .open("file:///" + sbDirName, Connector.READ);
      }
      else if(0 == dir.compareTo("")) {
	if(0 == sbDirName.length()) {
	  openRoot();
	  return;
	}
	fcDir =
	  (FileConnection)Connector
	  .open("file:///" + sbDirName, Connector.READ);
      }
      else {
	fcDir =
	  (FileConnection)Connector
	  .open("file:///" + sbDirName + dir, Connector.READ);
	sbDirName.append(dir);
      }
      Enumeration en = fcDir.list();
      fcDir.close();
      fileList.deleteAll();
      fileList.append("..", im);

      int count=0;
      while(en.hasMoreElements())
      {
	String fn = (String)en.nextElement();
	fileList.append(fn, im);
	// Stops after 1001 names, plus the ".." entry.
	if(++count>1000) break;
      }
      fileList.setTitle(sbDirName.toString());
       
    } catch(IOException e) {
      e.printStackTrace();
      sbDirName.delete(0, sbDirName.length()).append(sDir);
    } finally {
      try {
        if (null != fcDir) fcDir.close();
      } catch(IOException e) {
      }
    }
  }
}
