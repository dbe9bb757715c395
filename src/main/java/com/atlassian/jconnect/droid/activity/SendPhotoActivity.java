/*
 * Shows the five shared image slots as a list whose rows each hold a thumbnail and a checkable
 * label. Tapping a thumbnail saves that row's position in currenClick and opens a content picker.
 * onActivityResult decodes the chosen image, scales it to the thumbnail's size, caches it in the
 * shared map under its path and marks the row's record selected. Tapping a label flips the
 * record's flag. The adapter keeps the last view built for each position in imageViews so the
 * result handler can find the row to update.
 */
package com.atlassian.jconnect.droid.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.atlassian.jconnect.droid.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class SendPhotoActivity extends Activity {
	
	private String imageUrl = "imageUrl";
	private String imageName = "imageName";
	private String imageInfo = "imageInfo";
	private ArrayList<ItemRenderVo> selectedImgs;
	
	/**
	 * Keys are row positions written as text, matching the value stored in currenClick.
	 */
	private HashMap<String,View> imageViews=new HashMap<String, View>(); 
	
	/**
	 * Holds the position, as text, of the row whose thumbnail opened the picker; onActivityResult
	 * reads it to find the row.
	 */
	public String currenClick="";
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult.
	 */
	private final static int GET_PHOTO_BY_GALLERY = 1;
	
	private ListView lvImageList;
	private MyListAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jconnect_droid_sendphotos);
		lvImageList = (ListView)findViewById(R.id.lvImageList);
		
		lvImageList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		getIntent();
		// Takes the shared list itself rather than a copy, so checks and picks made here edit the
		// cache's records directly.
		selectedImgs = AttachCaches.getInstance().selectedImgs;
		if (selectedImgs != null) {
			//创建适配器
			try {
				String[] from = { imageUrl, imageName};
				int[] to = { R.id.itemImgImageInfo, 
						R.id.itemChkImageInfo};
				mAdapter = new MyListAdapter(
						SendPhotoActivity.this, // 上下文
						selectedImgs, // 数据来源
						R.layout.jconnect_droid_sendphoto_item, // 绘制界面所需要的数据
						from, 
						to);
				lvImageList.setAdapter(mAdapter); // 设置listview使用的适配器
			} catch (Exception e) {
				return;
			}
		}
		
		Button returnButton = (Button) findViewById(R.id.return_button);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	AttachCaches.getInstance().selectedImgs=selectedImgs;
            	SendPhotoActivity.this.finish();
            }
        });
        
		
	}
	//返回时
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AttachCaches.getInstance().selectedImgs=selectedImgs;
		} 
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Scales each axis on its own, so the aspect ratio is not kept: an 800x600 bitmap into 200x200
	 * uses factors 0.25 and about 0.333. A null bitmap throws at getWidth, which the caller's
	 * catch absorbs.
	 */
	private Bitmap scaleCustomSize(Bitmap mbitmap,int newWidth,int newHeight){
		int width = mbitmap.getWidth();
		int height = mbitmap.getHeight();

		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		// 得到新的图片
		return Bitmap.createBitmap(mbitmap, 0, 0, width, height,
				matrix, true);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {      
	    super.onActivityResult(requestCode, resultCode, returnedIntent);   
	    switch(requestCode)  
	    {  
	        case GET_PHOTO_BY_GALLERY:
	        	// A null intent leaves the row and its record as they were.
	        	if(returnedIntent!=null){
	        		Uri bitmapUri = returnedIntent.getData();
	        		// Finds the row whose thumbnail started the picker; if no view is stored for
	        		// that position the result is dropped.
	        		View row=imageViews.get(currenClick);
	        		if(row!=null){
	        			ImageView image =(ImageView)row.findViewById(R.id.itemImgImageInfo);
	        			CheckedTextView checkedTextView=(CheckedTextView)row.findViewById(R.id.itemChkImageInfo);
	        			// getView attached the record as the label's tag, so the changes below
	        			// edit the shared list entry.
	        			ItemRenderVo vo=(ItemRenderVo)checkedTextView.getTag();
	        			ContentResolver cr =this.getContentResolver();  
	        			// The resource form closes the picker's stream once decoding is done, even
	        			// on failure.
	        			try (InputStream in = cr.openInputStream(bitmapUri)) {
	        			    Bitmap mBitmap = BitmapFactory.decodeStream(in);  
	        			    // Scales to the thumbnail's current on-screen size, so the cache holds
	        			    // the small version, not the full image.
	        			    Bitmap thum=this.scaleCustomSize(mBitmap, image.getWidth(), image.getHeight());
	        			    String[] proj = { MediaStore.Images.Media.DATA };

	        			    String path = GetPathFromUri4kitkat.getPath(this,bitmapUri);
	        			    image.setImageBitmap(thum); 
	        			    checkedTextView.setText(path);
	        			    checkedTextView.setChecked(true);
	        			    vo.isSelected="true";
	        			    vo.imageName=path;
	        			    // The path is both the label text and the map key that getView and
	        			    // getShowBitmap look up; picking one file for two slots shares one
	        			    // entry, the later thumbnail replacing the earlier.
	        			    AttachCaches.getInstance().keySource.put(path, thum);
	        			    
	        			}  
	        			catch (Exception e)   
	        			{   
	        			    // A failure before the thumbnail is set leaves the row and record
	        			    // unchanged; the stack trace is only printed.
	        			    e.printStackTrace();
	        			}  
	        		
	        		}
	        		
	        	}
	            break;
	    } 
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo){ 
		super.onCreateContextMenu(menu, v, menuInfo); 
		//设置菜单项 
		menu.add(Menu.NONE, Menu.FIRST + 1, 1, "确定");
	} 
	//菜单项选择处理方法 
	@Override
	public boolean onContextItemSelected(MenuItem item) { 
		int getid = item.getItemId(); 
		switch(getid){ 
		case Menu.FIRST + 1: 
			break; 
		} 
		return false; 
	}
	

    /**
     * Builds rows straight from the shared slot list, so the row count follows that list, five as
     * AttachCaches creates it.
     */
    class MyListAdapter extends BaseAdapter {
        LayoutInflater  mInflater;
        public ArrayList<ItemRenderVo> mList;
        private int[] to;
        private String[] from;
        public MyListAdapter(Context context,  ArrayList<ItemRenderVo> selectedImgs,
                final int resource, String[] from, int[] to) {
        	this.mList = selectedImgs; // 数据来源
    		this.from = from;
    		this.to = to;
    		this.mInflater =  LayoutInflater.from(context);
        }
 
        public void setCheckItem(int position, Boolean isChecked)
        {
        };
        public long[] getCheckItemIds()
        {
            return new long[5];
        };
        public boolean isEmpty() {
			return false;
		}
        public boolean areAllItemsEnabled() {
			return true;
		}
        public boolean isEnabled(int position) {
			return false;
		}
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
                    }
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            }
        @Override 
        public int getCount() {
            return mList.size();
        }
        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }
        @Override
        public long getItemId(int position) {
            // Ids are just positions, matching hasStableIds returning false.
            return position;
        }
       public boolean hasStableIds() {
			return false;
		}
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	// A recycled row may arrive with another position's state, so every value below is set
        	// on each call, both check states included.
        	if (convertView == null) {
				convertView = mInflater.inflate(R.layout.jconnect_droid_sendphoto_item, null);
			}
        	
        	CheckedTextView checkedTextView=(CheckedTextView)convertView.findViewById(R.id.itemChkImageInfo);
        	ItemRenderVo item=mList.get(position);
        	checkedTextView.setText(item.imageName);
        	if(item.isSelected=="true"){
        		checkedTextView.setChecked(true);
        	}else{
        		checkedTextView.setChecked(false);
        	}
        	
        	// The tag carries the record to the label's click handler and to onActivityResult,
        	// which fetches it from the stored row.
        	checkedTextView.setTag(item);
        	checkedTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckedTextView target=(CheckedTextView)v;
					ItemRenderVo item=(ItemRenderVo)target.getTag();
					// The flag is set from the state before the toggle, so after toggle the flag
					// and the check mark agree.
					if(target.isChecked()){
						item.isSelected="false";
					}else{
						item.isSelected="true";
					}
					target.toggle();
					
				}
			});
        	
        	ImageView image=(ImageView)convertView.findViewById(R.id.itemImgImageInfo);
        	// The position tag is read back on tap to fill currenClick.
        	image.setTag(position);
			Bitmap bm=AttachCaches.getInstance().keySource.get(item.imageName);
			// When the slot has no cached bitmap, a recycled row gets the layout's empty picture back.
			if(bm != null){
				image.setImageBitmap(bm);
			}else{
				image.setImageResource(android.R.drawable.ic_menu_gallery);
			}
			
        		
        	image.setOnClickListener(new View.OnClickListener() {  
                @Override 
                public void onClick(View view) {  
                	
                	ImageView target=(ImageView)view;
                	Intent intent = new Intent();
	                                intent.setType("image/*");
					intent.setAction("android.intent.action.GET_CONTENT");
					// The picker's result arrives through onActivityResult only after this handler
					// returns, so currenClick is already set when the result is handled.
					startActivityForResult(intent, GET_PHOTO_BY_GALLERY); 
                    currenClick=target.getTag().toString();
                }
            });
			// Each call stores the latest view for this position, replacing any earlier one.
			imageViews.put(""+position, convertView);
			return convertView;
        }
        /**
         * One row type means any recycled view can serve any position.
         */
        public int getItemViewType(int position) {
			return 0;
		}
        public int getViewTypeCount() {
			return 1;
		}
        /**
         * Opens the URL, decodes the stream into a bitmap and closes both streams; returns null on
         * any exception, and also null, with a log line, when the data do not decode.
         */
        public Bitmap getImageByURL(String imgURL)
        {
            Bitmap bitmap = null;
            InputStream is;
            BufferedInputStream bis;
            URLConnection conn;
            URL url = null;
            try
            {
                url = new URL(imgURL);
                conn = url.openConnection();
                conn.connect();
                is = conn.getInputStream();
                bis = new BufferedInputStream(is);
                bitmap = BitmapFactory.decodeStream(bis);
                bis.close();
                is.close();
                if (bitmap == null)
                {
                    Log.e("MO", "httperror:no " + imgURL + "photo");
                }
            }
            catch (Exception e)
            {
                return null;
            }
            return bitmap;
        }   
    }
}
