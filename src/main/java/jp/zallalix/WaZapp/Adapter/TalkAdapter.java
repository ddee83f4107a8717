/*
 * Binds chat messages (TalkParam) into list rows. A row shows a right-hand balloon when the sender
 * equals the current user id and a left-hand balloon for anyone else. getView inflates or reuses a
 * row, attaches listeners on first inflation, tags the views with the position, then hands off to
 * settingMyMessage or settingOtherMessage. Those helpers choose text, image or voice display from
 * comma-separated body-type flags. During binding, pending own messages are encoded and passed to
 * SendMsgApi, and unread messages are marked read on a background thread. The shared holder field
 * carries the current row's views into the helpers, so they are only valid right after getView has
 * set it.
 */
package jp.zallalix.WaZapp.Adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.zallalix.WaZapp.DB.MessageDBOpenHelper;
import jp.zallalix.WaZapp.GetProfileIconThread;
import jp.zallalix.WaZapp.GraphicEqualizerView;
import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Utils.Utils;
import jp.zallalix.WaZapp.Utils.WaZappUtils;
import jp.zallalix.WaZapp.webapi.SendMsgApi;

public class TalkAdapter extends ArrayAdapter<TalkParam>{
	
	private Context mContext;
	private ArrayList<TalkParam> items;
	private String mMyUserId;
	/**
	 * Keyed by sender id. Index 0 is the display name and index 1 is the icon file name opened
	 * with openFileInput. Both setting methods index the result without a null check, so every
	 * sender in the list needs an entry.
	 */
	private HashMap<String,String[]> mUserData;
	private String mUserCode;
	private String mUserToken;
	private String mThreadId;
	private LayoutInflater inflater;
	/**
	 * Reassigned on every getView call and read by settingMyMessage, settingOtherMessage and
	 * doSend, which all act on whichever row was bound last.
	 */
	ViewHolder holder;
	private GetProfileIconThread mProfileIcon;
	/**
	 * Holds one entry under the key "myIcon". Once an entry exists the icon file is never read
	 * again, even if the entry holds null or its bitmap was reclaimed.
	 */
	private HashMap<String,SoftReference<Bitmap>>cacheMyIcon =  new HashMap<String,SoftReference<Bitmap>>();
	/**
	 * Keyed by the second comma-separated entry of the item's paths. A null referent marks a file
	 * that could not be found.
	 */
	private HashMap<String,SoftReference<Bitmap>>cacheImg =  new HashMap<String,SoftReference<Bitmap>>();

	public TalkAdapter(Context c, int id, ArrayList<TalkParam> items, String my_user_id, HashMap<String,String[]> user_data, String user_code, String user_token, String thread_id, GetProfileIconThread profileIcon){
		super(c, id, items);
		this.mContext = c;
		this.items = items;
		this.mMyUserId = my_user_id;
		this.mUserData = user_data; 
		this.mUserCode = user_code;
		this.mUserToken = user_token;
		this.mThreadId = thread_id;
		// The inflater is fetched once here and reused for every new row.
		this.inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mProfileIcon = profileIcon;
	}
	 
	/**
	 * Caches the view lookups for both balloon sides of one list_talk row, so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder {
		RelativeLayout left_ballon_content;
		TextView left_msg;
		ImageView left_icon_img, left_img, left_zoom_img, left_play_btn;
		RelativeLayout left_talk, left_play_content, left_playing_content;
		TextView left_name_text, left_date, left_play_text, left_playing_text;
		GraphicEqualizerView left_equalizer;
		
		RelativeLayout right_ballon_content;
		RelativeLayout right_talk, right_play_content, right_playing_content;
		TextView right_msg, right_name_text, right_date, right_play_text, right_playing_text;
		ImageView right_icon_img, right_img, right_zoom_img, right_play_btn, right_error_img;
		ProgressBar right_progressBar;
		GraphicEqualizerView right_equalizer;
	}
	
   @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
	   long time1 = System.currentTimeMillis();
	   
	   View view = null;
       TalkParam item = getItem(position);
       // A null item produces a null row instead of an inflated one.
       if(item == null){
    	   view = null;
       }else{
    	   view = convertView;
		   if(view == null){
	    	   view =  inflater.inflate(R.layout.list_talk, null);
	    	   holder = new ViewHolder();
	    	   //LEFT TALK
	    	   holder.left_talk = (RelativeLayout)view.findViewById(R.id.left_talk);
	    	   holder.left_icon_img = (ImageView)view.findViewById(R.id.left_icon_img);
	    	   holder.left_name_text = (TextView)view.findViewById(R.id.left_name_text);
	    	   holder.left_msg = (TextView)view.findViewById(R.id.left_msg);
	    	   holder.left_img = (ImageView)view.findViewById(R.id.left_img);
	    	   holder.left_zoom_img = (ImageView)view.findViewById(R.id.left_zoom_img);
	    	   //left voice
	    	   holder.left_play_content = (RelativeLayout)view.findViewById(R.id.left_play_content);
	    	   holder.left_play_text = (TextView)view.findViewById(R.id.left_play_text);
	    	   holder.left_playing_content = (RelativeLayout)view.findViewById(R.id.left_playing_content);
	    	   holder.left_equalizer = (GraphicEqualizerView)view.findViewById(R.id.left_equalizer);
	    	   holder.left_playing_text = (TextView)view.findViewById(R.id.left_playing_text);
	    	   holder.left_play_btn = (ImageView)view.findViewById(R.id.left_play);
	    	   
	    	   holder.left_date = (TextView)view.findViewById(R.id.left_date);
	    	   holder.left_ballon_content = (RelativeLayout)view.findViewById(R.id.left_ballon_content);
	    	   
	    	   //RIGHT TALK
	    	   holder.right_talk = (RelativeLayout)view.findViewById(R.id.right_talk);
	    	   holder.right_icon_img = (ImageView)view.findViewById(R.id.right_icon_img);
	    	   holder.right_error_img = (ImageView)view.findViewById(R.id.error_img);
	    	   holder.right_name_text = (TextView)view.findViewById(R.id.right_name_text);
	    	   holder.right_msg = (TextView)view.findViewById(R.id.right_msg);
	    	   holder.right_img = (ImageView)view.findViewById(R.id.right_img);
	    	   holder.right_zoom_img = (ImageView)view.findViewById(R.id.right_zoom_img);
	    	   //RIGHT VOICE
	    	   holder.right_play_content = (RelativeLayout)view.findViewById(R.id.right_play_content);
	    	   holder.right_play_text = (TextView)view.findViewById(R.id.right_play_text);
	    	   holder.right_playing_content = (RelativeLayout)view.findViewById(R.id.right_playing_content);
	    	   holder.right_equalizer = (GraphicEqualizerView)view.findViewById(R.id.right_equalizer);
	    	   holder.right_playing_text = (TextView)view.findViewById(R.id.right_playing_text);
	    	   holder.right_play_btn = (ImageView)view.findViewById(R.id.right_play);
	    	   
	    	   holder.right_date = (TextView)view.findViewById(R.id.right_date);
	    	   holder.right_progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
	    	   holder.right_ballon_content = (RelativeLayout)view.findViewById(R.id.right_ballon_content);
	    	   
	    	   // The font is loaded from assets for each newly inflated row and applied to both
	    	   // message views.
	    	   Typeface font = Typeface.createFromAsset( mContext.getAssets(), "fonts/DejaVuSans.ttf" );
	    	   holder.left_msg.setTypeface(font);
	    	   holder.right_msg.setTypeface(font);
	    	   
	    	   /* Listeners */
	    	   holder.left_img.setOnClickListener(item.getOnImageListener());
	    	   holder.left_play_btn.setOnClickListener(item.getOnVoiceListener());
	    	   holder.left_zoom_img.setOnClickListener(item.getOnZoomListener());
	    	   holder.left_icon_img.setOnClickListener(item.getOnIconClickListener());
	    	   holder.left_msg.setOnLongClickListener(item.getOnTextLongClickListener());
	    	   holder.left_talk.setOnLongClickListener(item.getOnListLongClickListener());
	    	   
	    	   holder.right_img.setOnClickListener(item.getOnImageListener());
	    	   holder.right_play_btn.setOnClickListener(item.getOnVoiceListener());
	    	   holder.right_zoom_img.setOnClickListener(item.getOnZoomListener());
	    	   holder.right_error_img.setOnClickListener(item.getOnSendErrorClickListener());
	    	   holder.right_msg.setOnLongClickListener(item.getOnTextLongClickListener());
	    	   holder.right_talk.setOnLongClickListener(item.getOnListLongClickListener());
	    	   view.setTag(holder);
		   }else{
			   holder = (ViewHolder)view.getTag();
		   }
		   
		   //---Set TAG
		   holder.left_img.setTag(position);
		   holder.left_play_btn.setTag(position);
		   holder.left_zoom_img.setTag(position);
		   // The sender id becomes the icon view's id, so it must parse as a decimal int.
		   // Otherwise parseInt throws and the row fails to bind.
		   holder.left_icon_img.setId(Integer.parseInt(item.getSender()));
		   holder.left_talk.setTag(position);
		   holder.left_msg.setTag(position);
		   holder.left_ballon_content.setTag(position);
		   
		   holder.right_img.setTag(position);
		   holder.right_play_btn.setTag(position);
		   holder.right_zoom_img.setTag(position);
		   holder.right_error_img.setTag(position);
		   holder.right_talk.setTag(position);
		   holder.right_msg.setTag(position);
		   holder.right_ballon_content.setTag(position);
		   
		   if(item.getSender().equals(mMyUserId)){
			   //Right talk setting
			   if(item.getDoSend()){
		    	   holder.right_progressBar.setVisibility(View.VISIBLE);
		    	   doSend(item, position);
		       }else{
		    	   holder.right_progressBar.setVisibility(View.GONE);
		       }
			  settingMyMessage(item);
		   }else{
			  settingOtherMessage(item);
		   }
		   //Check read_at
		   if(item.getReadAt().equals("0")){
			   
			   final String id = item.getId();
			   Thread thread = new Thread(new Runnable() {
				   public void run() {
					   // The helper and database are created and closed inside the worker thread,
					   // so the UI thread does no database work.
					   MessageDBOpenHelper mOpenHelper = new MessageDBOpenHelper(mContext);
					   SQLiteDatabase mDb = mOpenHelper.getReadableDatabase();
					   mOpenHelper.readMessageData(mDb, id);
					   mDb.close();
				   }
			   });
			   thread.start();
			   item.setReadAt("1");
		   }
       }
       long time2 = System.currentTimeMillis();
       
       return view;
    }
	
	/**
	 * Right talk setting
	 */
	private void settingMyMessage(TalkParam item){
		holder.right_talk.setVisibility(View.VISIBLE);
		holder.left_talk.setVisibility(View.GONE);
		holder.right_zoom_img.setVisibility(View.GONE);
		// Looked up by sender id, which here is the current user's own id.
		String[] deta = mUserData.get(item.getSender());
		
		//USER ICON
		String icon_key = "myIcon";
		SoftReference<Bitmap> f = cacheMyIcon.get(icon_key);
		// There are three cases: no entry means load from file; an entry with a live bitmap means
		// reuse it; an entry with null or a reclaimed bitmap means show the default icon without
		// retrying.
		if(f != null){
			if(f.get() != null){
				holder.right_icon_img.setImageBitmap( f.get() );
			}else{
				holder.right_icon_img.setImageResource(R.drawable.parts_profile_icon);
			}
		}else{
			String iconFile = deta[1];
    		if(iconFile != null){
	    		try{
	    			 FileInputStream iconStream = mContext.openFileInput(iconFile);
	    			 Bitmap bm = BitmapFactory.decodeStream(iconStream);
	    			 try{ iconStream.close(); }catch(IOException e){}
	    			 if(bm != null){
	    				 // Corners are rounded before caching, so the cached bitmap needs no
	    				 // further processing.
	    				 bm = WaZappUtils.RadiusImage(bm);
	    				 cacheMyIcon.put(icon_key,new SoftReference<Bitmap>(bm));
	    				 holder.right_icon_img.setImageBitmap(bm);
	    			 }else{
	    				 // A failed decode is cached as null, so later binds go straight to the
	    				 // default icon.
	    				 cacheMyIcon.put(icon_key,new SoftReference<Bitmap>(null));
	    				 holder.right_icon_img.setImageResource(R.drawable.parts_profile_icon);
	    			 }
	    		}catch(FileNotFoundException e){
	    			cacheMyIcon.put(icon_key,new SoftReference<Bitmap>(null));
	    			holder.right_icon_img.setImageResource(R.drawable.parts_profile_icon);
	    		}
    		}else{
    			cacheMyIcon.put(icon_key,new SoftReference<Bitmap>(null));
    			holder.right_icon_img.setImageResource(R.drawable.parts_profile_icon);
    		}
		}
		
		 //IF NO NAME
	    if(deta[0] == null || deta[0].equals("")){
	    	// This applies to both a null name and an empty name.
	    	holder.right_name_text.setText("No Name");
	    }else{
	    	holder.right_name_text.setText(deta[0]);
	    }
	    
	    //ERROR IMAGE
	    if(item.getIsSendError() ){
	    	 holder.right_error_img.setVisibility(View.VISIBLE);
	     }else{
	    	 holder.right_error_img.setVisibility(View.GONE);
	     }
	     
	     //MESSAGE
	     String[] types = item.getBodyType().split(",");
	     // Flags are read in order, and the first "1" wins. For example, "0,1,0" fails index 0 and
	     // matches index 1, so the image branch runs. "1,0,0" shows text and never reads the other
	     // flags.
	     if(types[0].equals("1")){
	    	 holder.right_msg.setVisibility(View.VISIBLE);
	    	 holder.right_img.setVisibility(View.GONE);
	    	 holder.right_play_content.setVisibility(View.GONE);
	    	 holder.right_playing_content.setVisibility(View.GONE);
	    	 // Rows are recycled, so an equalizer left running by an earlier voice row is stopped
	    	 // whenever another kind is shown.
	    	 holder.right_equalizer.stop();
	    	 WaZappUtils.insertHttpLink(mContext, item.getText(), holder.right_msg);
	    	 holder.right_ballon_content.setOnLongClickListener(item.getOnTextLongClickListener());
	     }else if(types[1].equals("1")){
	    	 holder.right_msg.setVisibility(View.GONE);
	    	 holder.right_img.setVisibility(View.VISIBLE);
	    	 holder.right_play_content.setVisibility(View.GONE);
	    	 holder.right_playing_content.setVisibility(View.GONE);
	    	 holder.right_equalizer.stop();
	    	 
	    	 // Opened images go through imageCache and show the zoom icon. Unopened ones show a
	    	 // clipped preview read from the image path plus "_clip".
	    	 if(item.getImageOpen()){
	    		 holder.right_zoom_img.setVisibility(View.VISIBLE);
	    		 imageCache(item, holder.right_img, holder.right_zoom_img);
	    	 }else{
	    		 try{
		    		 // In the paths string, index 1 is the image file and index 2 is the voice
		    		 // file; doSend reads both the same way.
		    		 String[] paths = item.getPaths().split(",");
					 FileInputStream fileStream = new FileInputStream(paths[1] + "_clip");
					 Bitmap bm = BitmapFactory.decodeStream(fileStream);
					 try{ fileStream.close(); }catch(IOException e){}
					 holder.right_img.setImageBitmap(bm);
	    		 }catch(FileNotFoundException e){
	    			 // INVISIBLE keeps the image's space in the balloon, while GONE would collapse
	    			 // it.
	    			 holder.right_img.setVisibility(View.INVISIBLE);
	    		 }
	    	 }
	     }else if(types[2].equals("1")){
	    	 // The third lengths field holds the voice length. Anything Utils.isDouble rejects
	    	 // becomes 0.
	    	 String voice_len = item.getLengths().split(",")[2];
	    	 if( ! Utils.isDouble(voice_len)) voice_len = "0";
	    	 double su = Double.parseDouble(voice_len);
		  	 // Building from the decimal string rounds the printed value half up. For example,
		  	 // 12.5 becomes 13 and shows "13Sec", while 2.4 becomes 2.
		  	 BigDecimal bi = new BigDecimal(String.valueOf(su));
		  	 double totalSec = bi.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
		  	 // While playing, the playing panel replaces the play button and its equalizer runs.
		  	 // Otherwise the reverse applies.
		  	 if(item.getIsVoicePlay()){
		  		 holder.right_msg.setVisibility(View.GONE);
	    		 holder.right_img.setVisibility(View.GONE);
	    		 holder.right_play_content.setVisibility(View.GONE);
	    		 holder.right_playing_content.setVisibility(View.VISIBLE);
	    		 holder.right_equalizer.start();
	    		 holder.right_playing_text.setText((int)totalSec + "Sec");
		  	 }else{
		  		 holder.right_msg.setVisibility(View.GONE);
	    		 holder.right_img.setVisibility(View.GONE);
	    		 holder.right_play_content.setVisibility(View.VISIBLE);
	    		 holder.right_playing_content.setVisibility(View.GONE);
	    		 holder.right_equalizer.stop();
	    		 holder.right_play_text.setText((int)totalSec + "Sec");
		  	 }
	     }
	     
	     //date
	     if( ! item.getMessageId().equals("0")){
	    	 // The date is made visible again because doSend, which runs just before this method,
	    	 // hides it.
	    	 holder.right_date.setVisibility(View.VISIBLE);
	    	 if( Locale.JAPAN.equals(Locale.getDefault())){
	    		 holder.right_date.setText( Utils.conbertJapanTimestamp(item.getSendAt()) );
	    	 }else{
	    		 holder.right_date.setText( Utils.conbertEnglshTimestamp(item.getSendAt()) );
	    	 }
	     }else{
	    	 holder.right_date.setText("");
	     }
	}
	
	/**
	 * Left talk
	 */
	private void settingOtherMessage(TalkParam item){
		// Both sides are reset on every bind, because a recycled row may last have shown the other
		// side.
		holder.right_talk.setVisibility(View.GONE);
		holder.left_talk.setVisibility(View.VISIBLE);
		holder.left_zoom_img.setVisibility(View.GONE);
		String[] deta = mUserData.get(item.getSender());
		
		// When a GetProfileIconThread is available, it fills the icon and is given the default
		// resource. Without one, the default is set directly.
		if(mProfileIcon != null){
			mProfileIcon.setProfileIcon(holder.left_icon_img, item.getSender(), R.drawable.parts_talk_profile_icon,  true);
		}else{
			holder.left_icon_img.setImageResource(R.drawable.parts_talk_profile_icon);
		}
			    
	     //IF NO NAME
	     if(deta[0] == null || deta[0].equals("")){
	    	 holder.left_name_text.setText("No Name");
	     }else{
	    	 holder.left_name_text.setText(deta[0]);
	     }
	     
	     //MESSAGE
	     String[] types = item.getBodyType().split(",");
	     // Uses the same first-"1"-wins flag order as settingMyMessage.
	     if(types[0].equals("1")){
	    	 holder.left_msg.setVisibility(View.VISIBLE);
	    	 holder.left_img.setVisibility(View.GONE);
	    	 holder.left_play_content.setVisibility(View.GONE);
	    	 holder.left_playing_content.setVisibility(View.GONE);
	    	 holder.left_equalizer.stop();
	    	 WaZappUtils.insertHttpLink(mContext, item.getText(), holder.left_msg);
	    	 holder.left_ballon_content.setOnLongClickListener(item.getOnTextLongClickListener());
	     }else if(types[1].equals("1")){
	    	 holder.left_msg.setVisibility(View.GONE);
	    	 holder.left_img.setVisibility(View.VISIBLE);
	    	 holder.left_play_content.setVisibility(View.GONE);
	    	 holder.left_playing_content.setVisibility(View.GONE);
	    	 holder.left_equalizer.stop();
	    	 
	    	 if(item.getImageOpen()){
	    		 holder.left_zoom_img.setVisibility(View.VISIBLE);
	    		 this.imageCache(item, holder.left_img, holder.left_zoom_img);
	    	 }else{
	    		 try{
		    		 String[] paths = item.getPaths().split(",");
					 FileInputStream fileStream = new FileInputStream(paths[1] + "_clip");
					 Bitmap bm = BitmapFactory.decodeStream(fileStream);
					 try{ fileStream.close(); }catch(IOException e){}
					 holder.left_img.setImageBitmap(bm);
	    		 }catch(FileNotFoundException e){
	    			 holder.left_img.setVisibility(View.INVISIBLE);
	    		 }
	    	 }
	     }else if(types[2].equals("1")){
	    	 String voice_len = item.getLengths().split(",")[2];
	    	 if( ! Utils.isDouble(voice_len)) voice_len = "0";
	    	 double su = Double.parseDouble(voice_len);
		  	 BigDecimal bi = new BigDecimal(String.valueOf(su));
		  	 double totalSec = bi.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
		  	 if(item.getIsVoicePlay()){
		  		 holder.left_msg.setVisibility(View.GONE);
	    		 holder.left_img.setVisibility(View.GONE);
	    		 holder.left_play_content.setVisibility(View.GONE);
	    		 holder.left_playing_content.setVisibility(View.VISIBLE);
	    		 holder.left_equalizer.start();
	    		 holder.left_playing_text.setText((int)totalSec + "Sec");
		  	 }else{
		  		 holder.left_msg.setVisibility(View.GONE);
	    		 holder.left_img.setVisibility(View.GONE);
	    		 holder.left_play_content.setVisibility(View.VISIBLE);
	    		 holder.left_playing_content.setVisibility(View.GONE);
	    		 holder.left_equalizer.stop();
	    		 holder.left_play_text.setText((int)totalSec + "Sec");
		  	 }
	     }
	     
	     //date
	     if( item.getMessageId().equals("0") || item.getSendAt().equals("1970-01-01 00:00:00")){
	    	 holder.left_date.setText("");
	     }else{
	    	 if( Locale.JAPAN.equals(Locale.getDefault())){
	    		 holder.left_date.setText( Utils.conbertJapanTimestamp(item.getSendAt()) );
	    	 }else{
	    		 holder.left_date.setText( Utils.conbertEnglshTimestamp(item.getSendAt()) );
	    	 }
	     }
	}
	
	/**
	 * Encodes only the kind chosen by the body-type flags, so the other two payloads stay null. It
	 * passes the row's progress bar and position to SendMsgApi, then clears doSend.
	 */
	private void doSend(TalkParam item, int position){
	   	 String text = null;
		 String photo = null;
		 String voice = null;
		 
		 String[] types = item.getBodyType().split(",");			 
		 if(types[0].equals("1")){
			// TEXT
			 text = Base64.encodeToString(item.getText().getBytes(), Base64.NO_WRAP);
		 }else if(types[1].equals("1")){
			//PHOTO
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 try{
				 // The photo at path index 1 is decoded and re-encoded as JPEG at quality 100. If
				 // the file is missing or cannot be decoded, photo stays null.
				 FileInputStream photoStream = new FileInputStream(item.getPaths().split(",")[1]);
				 Bitmap bm = BitmapFactory.decodeStream(photoStream);
				 try{ photoStream.close(); }catch(IOException e){}
				
				 if(bm != null){
				 bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				 photo = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
				 // The bitmap is recycled once its bytes are in the stream, since only the encoded
				 // string is needed.
				 bm.recycle();
				 }
			 }catch(FileNotFoundException e){
				 photo = null;
			 }
		 }else if(types[2].equals("1")){
			// VOICE
			 File file = new File(item.getPaths().split(",")[2]);
			 try{
				 FileInputStream fis = new FileInputStream(file);
			   	 // The buffer is sized from the file length. A missing file or read error leaves
			   	 // voice null.
			   	 byte[] bytes = new byte[(int) file.length()];
			   	 fis.read(bytes);
			   	 fis.close();
			   	 voice = Base64.encodeToString(bytes, Base64.NO_WRAP);
		   	 }catch(FileNotFoundException e) {
		   		 
		   	 }catch (IOException e) {
		   		
		   	 }
		 }
		 
		 // settingMyMessage runs right after this and shows the date again only when the message
		 // id is not "0".
		 holder.right_date.setVisibility(View.GONE);
		 // The API receives the item's send callback together with the progress bar and position,
		 // so it can report back to this row.
		 SendMsgApi webapi = new SendMsgApi(item.getOnSendMsg(), holder.right_progressBar, position, mContext);
		 webapi.SendMsg(mUserCode, mUserToken, mThreadId, item.getLengths(), text, photo, voice);
		 // The flag is cleared as soon as the request is started, so rebinding the row does not
		 // repeat the send.
		 item.setDoSend(false);
   }
	
	/**
	 * Shows an opened image, using cacheImg so each path is read from disk at most once while its
	 * bitmap stays reachable.
	 */
	private void imageCache(TalkParam item, ImageView imgView, ImageView zoomView){
		String img_key = item.getPaths().split(",")[1];
		SoftReference<Bitmap> f = cacheImg.get(img_key);
		// A cached null or a reclaimed bitmap hides both the image and zoom views without retrying
		// the file.
		if(f != null){
			if(f.get() != null){
				imgView.setImageBitmap( f.get() );
			}else{
				imgView.setVisibility(View.INVISIBLE);
				zoomView.setVisibility(View.INVISIBLE);
			}
		}else{
			try{
				FileInputStream imgPath = null;
				// Items whose migration flag is not "1" read a thumbnail at the path plus "_tumb".
				// Migrated items read the path itself.
				if( ! item.getIsMigration().equals("1")){
					imgPath = new FileInputStream(img_key + "_tumb");
				}else{
					imgPath = new FileInputStream(img_key);
				}
				Bitmap bm = BitmapFactory.decodeStream(imgPath);
				try{ imgPath.close(); }catch(IOException e){}
				imgView.setImageBitmap(bm);
				// A failed decode is not cached, so the next bind tries the file again. A missing
				// file, by contrast, is cached below as null.
				if(bm != null){
					cacheImg.put(img_key,new SoftReference<Bitmap>(bm));
				}
			}catch(FileNotFoundException e){
				zoomView.setVisibility(View.INVISIBLE);
				imgView.setVisibility(View.INVISIBLE);
				cacheImg.put(img_key,new SoftReference<Bitmap>(null));
			}
		}
	}
}
