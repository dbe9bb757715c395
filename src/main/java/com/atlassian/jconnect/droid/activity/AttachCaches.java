/*
 * Keeps one shared set of five image slot records and a map from image path to bitmap. The photo
 * screen fills both, and getShowBitmap reads them back to pick one bitmap.
 */
package com.atlassian.jconnect.droid.activity;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 用于提交的问题图片信息
 *
 */
public class AttachCaches {
	/**
	 * Created when the class loads, so getInstance never returns null and every caller shares the
	 * same list and map.
	 */
	private static AttachCaches instance=new AttachCaches();
	private static final int MAXIMAGE_NUM=5;
	
	/** key->图片名称，value->Bitmap*/
	public Map<String, Bitmap> keySource =new HashMap<String, Bitmap>();
	/**显示在列表中的image */
	public ArrayList<ItemRenderVo> selectedImgs=new ArrayList<ItemRenderVo>(MAXIMAGE_NUM);
	private AttachCaches(){
		for(int i=0;i<MAXIMAGE_NUM;i++){
			ItemRenderVo vo=new ItemRenderVo("","","false");
			selectedImgs.add(vo);
		}
	}
	public static AttachCaches getInstance(){
		return instance;
	}
	/**
	 * Clears the five existing records in place, so any list holding them sees the reset;
	 * keySource keeps its bitmaps.
	 */
	public void resetList(){
		for(int i=0;i<MAXIMAGE_NUM;i++){
			ItemRenderVo vo=selectedImgs.get(i);
			vo.imageInfo="";
			vo.imageName="";
			vo.isSelected="false";
		}	
	}
	/**
	 * Walks the slots in list order and stops at the first one that passes the name and selected
	 * checks, returning its cached bitmap; null if none passes or the map has no entry for that
	 * name.
	 */
	public Bitmap getShowBitmap(){
		Bitmap b=null;
		for(int i=0;i<MAXIMAGE_NUM;i++){
			ItemRenderVo vo=selectedImgs.get(i);
			if(vo.imageName!=""&&vo.isSelected=="true"){
				b=keySource.get(vo.imageName);
				break;
			}
		}
		return b;
	}
	
}
