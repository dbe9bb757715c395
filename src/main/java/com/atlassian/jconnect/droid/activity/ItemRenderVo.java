/*
 * Plain record for one image slot: a path name, extra info and a selected flag kept as the text
 * "true" or "false". Parcelable support writes and reads the three strings in one fixed order.
 */
package com.atlassian.jconnect.droid.activity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 在listview中封装选择的图片
 *
 */
public class ItemRenderVo  implements Parcelable {
	
 		public String imageInfo="";
		public String imageName="";
		public  String isSelected="";
		public ItemRenderVo(String name,String imageInfo,String isSelect){
			imageName=name;
			this.imageInfo=imageInfo;
			this.isSelected=isSelect;
		}
	public static final Parcelable.Creator<ItemRenderVo> CREATOR = new Parcelable.Creator<ItemRenderVo>() {

		// Reads must follow writeToParcel's order of name, info, then selected, or the values land
		// in the wrong fields.
		public ItemRenderVo createFromParcel(Parcel source) {
			ItemRenderVo item = new ItemRenderVo("","","");
			item.imageName = source.readString();
			item.imageInfo = source.readString();
			item.isSelected  = source.readString();
			return item;
		}

		public ItemRenderVo[] newArray(int size) {
			return new ItemRenderVo[size];
		}
	};
	
	public int describeContents() {
		return 0;
	}
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(imageName);
		parcel.writeString(imageInfo);
		parcel.writeString(isSelected);
	}
	
	
}
