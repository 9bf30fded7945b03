package com.syvorio.update;

/**
 * 新客户端管理接口
 */
public interface UpdateContext {
	
	
	/**
	 * 设置新客户端管理者控制器
	 */
	void setController(UpdateManager controller);

	/**
	 * 获取客户端包名
	 */
	String getPackageName();
	
	/**
	 * 获取当前客户端版本号
	 */
	int getVersionCode();
	
	/**
	 * 获取当前版本名称
	 */
	String getVersionName();
	
}
