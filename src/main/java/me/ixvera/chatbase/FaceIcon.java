/*
 * Builds the emoji table once, when the class loads, and shows bracketed tokens such as [嘻嘻] as
 * inline images. The static block fills mFace with one Face per token, each drawable sized to 8%
 * of the screen width. convertNormalStringToSpannableString scans text for bracket tokens and
 * covers each known one with an ImageSpan. initFacePage builds NUM_PAGE grid pages of faces for a
 * ViewPager, and a grid click either deletes before the cursor or appends a face span to the chat
 * input. currentPage is static and shared by every page and every click handler.
 */
package me.ixvera.chatbase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.ixvera.chatbase.adapter.ChatFaceAdapter;
import me.ixvera.chatbase.adapter.FacePageAdapter;

public class FaceIcon {
	/**
	 * One emoji: its bracketed token text, the drawable drawn in its place, and the resource id it
	 * was loaded from.
	 */
	public static class Face{
		public String name;
		public Drawable drawable;
		public int faceId;
	}
	/**
	 * Filled in initFaceMap order, so a list index is the face number the grid pages use;
	 * getFaceMap returns this same list.
	 */
	public static LinkedList<Face> mFace = new LinkedList<Face>();
	public static LinkedList<Face> getFaceMap(){
		return mFace;
	}
	/**
	 * Loads the drawable and sets its bounds before storing it. It runs inside the static
	 * initializer, so BaseApplication.context and screenWidth must be set before FaceIcon is first
	 * used.
	 */
	private static void init(String name,int faceId){
		Face face = new Face();
		face.faceId = faceId;
		face.name = name;
		face.drawable = BaseApplication.context.getResources().getDrawable(faceId);
		// Integer math: a 1080-pixel-wide screen gives 1080*8/100 = 86, so each face is an 86x86
		// square.
		int faceWidth =   BaseApplication.screenWidth * 8/100;
		face.drawable.setBounds(0, 0,faceWidth, faceWidth);//这里凡是要在imageSpan里面使用的图片，都要加这句话来确定图片大小，否则无法显示。  
		mFace.add(face);
	}
	/**
	 * Order matters: the 54 entries here become indices 0 to 53 of mFace.
	 */
	private static void initFaceMap(){
		init("[嘻嘻]", R.drawable.f000);
		init("[龇牙]", R.drawable.f001);
		init("[哈哈]", R.drawable.f002);
		init("[爱你]", R.drawable.f003);
		init("[晕]", R.drawable.f004);
		init("[泪]", R.drawable.f005);
		init("[馋嘴]", R.drawable.f006);
		init("[抓狂]", R.drawable.f007);
		init("[哼]", R.drawable.f008);
		init("[发呆]", R.drawable.f009);
		init("[怒]", R.drawable.f010);
		init("[汗]", R.drawable.f011);
		init("[害羞]", R.drawable.f012);
		init("[睡觉]", R.drawable.f013);
		init("[钱]", R.drawable.f014);
		init("[偷笑]", R.drawable.f015);
		init("[酷]", R.drawable.f016);
		init("[衰]", R.drawable.f017);
		init("[吃惊]", R.drawable.f018);
		init("[闭嘴]", R.drawable.f019);
		init("[鄙视]", R.drawable.f020);
		init("[抠鼻]", R.drawable.f021);
		init("[花心]", R.drawable.f022);
		init("[鼓掌]", R.drawable.f023);
		init("[悲伤]", R.drawable.f024);
		init("[思考]", R.drawable.f025);
		init("[生病]", R.drawable.f026);
		init("[亲亲]", R.drawable.f027);
		init("[大骂]", R.drawable.f028);
		init("[可爱]", R.drawable.f029);
		init("[懒得理你]", R.drawable.f030);
		init("[右哼哼]", R.drawable.f031);
		init("[左哼哼]", R.drawable.f032);
		init("[嘘]", R.drawable.f033);
		init("[委屈]", R.drawable.f034);
		init("[吐]", R.drawable.f035);
		init("[可怜]", R.drawable.f036);
		init("[哈欠]", R.drawable.f037);
		init("[调皮]", R.drawable.f038);
		init("[失望]", R.drawable.f039);
		init("[压力]", R.drawable.f040);
		init("[疑问]", R.drawable.f041);
		init("[眼镜]", R.drawable.f042);
		init("[困]", R.drawable.f043);
		init("[口罩]", R.drawable.f044);
		init("[拜拜]", R.drawable.f045);
		init("[黑线]", R.drawable.f046);
		init("[阴险]", R.drawable.f047);
		init("[发火]", R.drawable.f048);
		init("[猪头]", R.drawable.f049);
		init("[奥特曼]", R.drawable.f050);
		init("[来]", R.drawable.f051);
		init("[握手]", R.drawable.f052);
		init("[耶]", R.drawable.f053);
	}
	static {
		initFaceMap();
	}
	/**
	 * Matches the shortest non-whitespace run between '[' and ']', so "[哈哈][泪]" gives two matches
	 * rather than one.
	 */
	private static final Pattern faceCharPattern = Pattern.compile("\\[(\\S+?)\\]");
	/**
	 * Returns the text with every known face token covered by an ImageSpan; unknown bracket tokens
	 * stay as plain text. The context argument is not read.
	 */
	public static CharSequence convertNormalStringToSpannableString(Context context, String message)  
    {  
        String hackTxt;  
        // A message that both starts with '[' and ends with ']' gets a space on each side, e.g.
        // "[泪]" becomes " [泪] " and its span covers offsets 1 to 4.
        if (message.startsWith("[") && message.endsWith("]"))  
        {  
            hackTxt = " " + message + " ";  
        }  
        else  
        {  
            hackTxt = message;  
        }  
        SpannableString value = SpannableString.valueOf(hackTxt);  
        Matcher matcher = faceCharPattern.matcher(value);  
        while (matcher.find())  
        {  
            String faceText = matcher.group(0);  
            int start = matcher.start();
            int end = matcher.end();
            // Matches of 8 or more characters are skipped without a lookup; the longest token,
            // "[懒得理你]", is 6 characters.
            if((end - start) < 8){
            	// Linear scan over all 54 faces; the first face with an equal name wins.
            	for(Face face:mFace){
            		if(face.name.equals(faceText)){
            			ImageSpan imageSpan = new ImageSpan(face.drawable);
            			value.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            			break;
            		}
            	}
            }
           
        }  
        return value;
    } 
	

	 /**
	  * Consumes ACTION_MOVE so the grid never scrolls on its own; other events return false and
	  * keep their normal handling, so item clicks still arrive.
	  */
	 private static View.OnTouchListener forbidenScroll() {  
	        return new View.OnTouchListener() {  
	            public boolean onTouch(View v, MotionEvent event) {  
	    
	                if (event.getAction() == MotionEvent.ACTION_MOVE) {  
	                    return true;  
	                }  
	    
	                return false;  
	            }  
	        };  
	    }  
	 /**
	  * Number of grid pages built per call; 3 pages of NUM faces give 60 slots, enough for the 54
	  * faces.
	  */
	 public static final int NUM_PAGE = 3;
	 /**
	  * Shared by every grid and click handler built so far; each call to initFacePage overwrites
	  * it.
	  */
	 public static int currentPage;
	 
	/**
	 * Builds all NUM_PAGE grids up front, hands them to a FacePageAdapter and shows page pageNum;
	 * clicks on the grids then edit mChatInput.
	 */
	public static void initFacePage(Context mContext, ViewPager vp_face,int pageNum, final EditText mChatInput) {
		currentPage = pageNum;
		List<View> lv = new ArrayList<View>();
		for(int i = 0; i < NUM_PAGE; i++){
			lv.add(getGridView(i, mContext,mChatInput,currentPage));
		}
	    FacePageAdapter adapter = new FacePageAdapter(lv);    
	    vp_face.setAdapter(adapter);
	    vp_face.setCurrentItem(currentPage);
	}
	/**
	 * A grid position equal to NUM acts as the delete key; any other position is offset by
	 * currentPage * NUM to index mFace.
	 */
	public static int NUM = 20;
	
	/**
	 * Builds one 7-column grid whose cells come from ChatFaceAdapter for page i. Its click handler
	 * reads the static currentPage when it turns a position into a face index.
	 */
	private static GridView getGridView(final int i, Context context,final EditText mChatInput,int page) {
		final ArrayList<String> keys = new ArrayList<String>();
		
		currentPage = page;
		GridView gv = new GridView(context);
		gv.setNumColumns(7);
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv.setBackgroundColor(Color.TRANSPARENT);
		gv.setCacheColorHint(Color.TRANSPARENT);
		gv.setHorizontalSpacing(1);
		gv.setVerticalSpacing(3);
        gv.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,WindowManager.LayoutParams.FILL_PARENT));  
        //center = center_vertical & center_horizontal
        gv.setGravity(Gravity.CENTER); 
		gv.setAdapter(new ChatFaceAdapter(context,i));
		gv.setOnTouchListener(forbidenScroll());
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
            @Override  
            public void onItemClick(AdapterView<?> parent, View view, int position,  
                    long id) {  
            	// Delete key: if the character before the cursor is ']', removes back to the
            	// nearest earlier '[' so a whole token goes at once. For "hi[泪]" with the cursor
            	// at 5, offsets 2 to 5 are deleted. With no '[', only the ']' is removed, and at
            	// the start of the text nothing happens.
            	if (position == NUM) {//点击删除键的事件   
                    int selection = mChatInput.getSelectionStart();  
                    String text = mChatInput.getText().toString();  
                    if (selection > 0) {  
                        String begin = text.substring(selection-1, selection);      
                        if ("]".equals(begin)) {      
                            int start = text.lastIndexOf("[", selection-1);  
                            int end = selection;  
                            if (start < 0) start = selection-1;
                            mChatInput.getText().delete(start, end);      
                        }else{
                		      mChatInput.getText().delete(selection-1, selection);      
                        }  
                    }  
                }else {
                	// Example: currentPage 1 and position 5 give face 25. Indices past 53 fail the
                	// bounds check and the click does nothing.
                	int count = currentPage * NUM+ position;
                	if(count <= mFace.size()-1){
                		 //含有faceMap的。
                		Log.i("KS", "COUNT = " + count);
                		Face face = mFace.get(count);
                		if(face != null){
                			ImageSpan imageSpan = new ImageSpan(face.drawable);
                	        String emojiStr = face.name;
                	        SpannableString spannableString = new SpannableString(emojiStr);
                	        // The span covers the whole token because every name starts with '['
                	        // and ends with ']'.
                	        spannableString.setSpan(imageSpan, emojiStr.indexOf('['), emojiStr.indexOf(']') + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                	        // Appends at the end of the input, not at the cursor.
                	        mChatInput.append(spannableString);
                		}else{
                			//正常表情。
                			String str = mChatInput.getText().toString();
                			int index = mChatInput.getSelectionStart();
                			StringBuilder sb = new StringBuilder(str);
                			sb.insert(index, keys.get(count));
                			mChatInput.setText(sb.toString());
                			mChatInput.setSelection(index + keys.get(count).length());
                		}
                    }
                    
                }
                }  
            });
		return gv;
	}
}
