/*
 * Holds serializable download state for one app package: versions, URLs, file path, progress,
 * speed and error fields.
 */
package com.norvania.dianjinweb.core;

import java.io.Serializable;

public class AppDownloadInfo implements Serializable{
	/**
	 * Equal only when packageName is non-null and equal and localVersionCode matches, so an entry
	 * with a null packageName is unequal even to itself.
	 */
	@Override
	public boolean equals(Object o) {
		if(o!=null && o instanceof AppDownloadInfo){
			AppDownloadInfo other=(AppDownloadInfo)o;
			return (packageName==null?false:packageName.equals(other.packageName)) && localVersionCode==other.localVersionCode;
		}else{
			return false;
		}
	}
	 private static final long serialVersionUID = 782347823478467L;
	 /**
	  * Example: package com.example.app gives com.example.app.apk; a null packageName gives
	  * null.apk.
	  */
	 public String makeFileName(){
		 return packageName+".apk";
	 }
	 public int appId;
	 public String packageName;
	 public int localVersionCode;
	 public String localVersion;
	 public String serverAppVersion;
	 public String name;
	 public String iconUrl;
	 public int isOpen;
	 public String downloadUrl;
	 public ButtonState state=ButtonState.DISPLAY;
	 public int percentage=0;
	 public String filePath;
	 public String detail;
	 public long appSize;
	 public int errorCode;
	 public long awardCount;
	 public long completedCount;
	 
	 public long remainTime;
	 public float speed;
	 
	 
	
}
