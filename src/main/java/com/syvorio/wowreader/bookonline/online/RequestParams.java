/*
 * Carries the inputs of one list request, which UrlSynthesizer reads field by field to build a
 * URL. Each constructor fills only the fields its kind of request uses and leaves the rest null or
 * 0. equals compares only the fields that matter for the request's flag.
 */
package com.syvorio.wowreader.bookonline.online;

public class RequestParams {

	String name = null;
	String category = null;
	String subCategory = null;
	String keyword = null;
	int page = 0;
	int flag = 0;
	/**
	 * 0 means unsorted; UrlSynthesizer treats 1 to 3 as sort orders for flags 0 to 2.
	 */
	int order = 0;
	
	public RequestParams(){};
	
	public RequestParams(RequestParams data) {
		this.name = data.name;
		this.category = data.category;
		this.subCategory = data.subCategory;
		this.keyword = data.keyword;
		this.page = data.page;
		this.flag = data.flag;
		this.order = data.order;
	}
	
	public RequestParams(String category, int flag) {
		this.category = category;
		this.flag = flag;
	}
	
	public RequestParams(String name, int page, int flag) {
		this.name = name;
		this.page = page;
		this.flag = flag;
	}
	
	/**
	 * Flag 3 is a search, so the second argument becomes the keyword; for example ("c", "abc", 2,
	 * 3) sets keyword "abc" and leaves subCategory null.
	 */
	public RequestParams(String category, String so, int page, int flag) {
		this.category = category;
		if(flag == 3)
			this.keyword = so;
		else
			this.subCategory = so;
		this.page = page;
		this.flag = flag;
	}
	
	public RequestParams(String category, String subCategory, int page, int flag, int order) {
		this.category = category;
		this.subCategory = subCategory;
		this.page = page;
		this.flag = flag;
		this.order = order;
	}
	
	/**
	 * Two requests match only when both have the same non-null category, flag and order. Flags 0
	 * and 1 then also compare subCategory and page, flag 2 compares page only, flag 3 compares
	 * keyword and page, and any other flag never matches. name is never compared.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof RequestParams) {
			final RequestParams other = (RequestParams) o;
			if(other.category != null && this.category != null && other.category.equals(this.category) && other.flag == this.flag && other.order == this.order) {
				switch(other.flag) {
				case 0:
				case 1:
					if((other.subCategory == null && this.subCategory == null) 
							|| (other.subCategory != null && other.subCategory.equals(this.subCategory))) {
						if(other.page == this.page) {
							return true;
						}
					}
					break;
				case 2:
					if(other.page == this.page) {
						return true;
					}
					break;
				case 3://搜索
					if(other.keyword != null && other.keyword.equals(this.keyword) && other.page == this.page) {
						return true;
					}
					break;
				default:
					break;
				}
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		return "category = ["+this.category+"] , page = ["+this.page+"], flag = ["+this.flag+"]";
	}
}
