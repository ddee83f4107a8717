/*
 * Names the message table and its columns for OldMessageDBOpenHelper, defines the text codes
 * stored in to_or_from, and holds one message's id, voice path, photo path, text and date as plain
 * fields set through setters.
 */
package jp.zallalix.WaZapp.DB;

public class OldMessageData {
    
	public static final String TABLE_NAME = "message_table";
    public static final String COLUMN_ID      = "_id";
    public static final String COLUMN_NAME    = "name";
	public static final String COLUMN_CODE    = "message_code";
	public static final String COLUMN_TEXT    = "message";
	public static final String COLUMN_VOICE    = "voice_file";
	public static final String COLUMN_PHOTO    = "photo_file";
	public static final String COLUMN_DATE    = "created";
	public static final String COLUMN_TO_OR_FROM    = "to_or_from";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_DIRPATH    = "dirpath";
    public static final String COLUMN_READ_FLAG    = "read_flag";
    
    /**
     * Stored as text in to_or_from: "1" is written by the insert that takes a recipient, "2" by
     * the insert that takes a sender.
     */
    public static final String MESSAGE_TO = "1";
    public static final String MESSAGE_FROM = "2";
	
    private int id;
    
    private String voicePath;
    private String photoPath;
    private String text;
    private String date;
    
    /**
     * The to, from and date_received arguments are not stored; the date is date_sent.
     */
    public OldMessageData(int id, String to,
    		String from, String voicePath, String photoPath, String text,
    		String date_sent, String date_received) {
    	// Fields are filled through the setters, so any check later added to a setter also applies
    	// at construction.
    	setId(id);
        setVoicePath(voicePath);
        setPhotoPath(photoPath);
        setText(text);
        setDate(date_sent);
    }
    
    public void setId(int _id) {
        this.id = _id;
    }
    
    public void setVoicePath(String _path) {
        this.voicePath = _path;
    }

    public void setPhotoPath(String _path) {
        this.photoPath = _path;
    }

    public void setText(String _text) {
        this.text = _text;
    }
    
    public void setDate(String _date) {
        this.date = _date;
    }

    public int getId() {
        return id;
    }
    
    public String getVoicePath() {
        return voicePath;
    }
    
    public String getPhotoPath() {
        return photoPath;
    }
    
    public String getText() {
        return text;
    }
    
    public String getDate() {
        return date;
    }

}
