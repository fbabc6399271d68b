/*
 * Integer codes compared against a Packet's GBN field (PKT_), plus a separate set of command codes
 * (JS_). In ViewActivity, Gbn() is matched against PKT_JS_COMMAND and the CMD field against
 * JS_CLOSE, which closes the page.
 */
package com.selraria.aptheme.internet;

public class PacketV {
	
	public static final int PKT_LOGIN_REQ = 2001;
	public static final int PKT_ENTER_ROOM = 2002;
	public static final int PKT_OUT_ROOM = 2003;
	public static final int PKT_DISCONNECTED = 2004;
	public static final int PKT_ALARM = 2005;
	
	/**
	 * PKT_ codes are not contiguous and are declared out of numeric order, so check a new value
	 * against every group here before adding it.
	 */
	public static final int PKT_LOGIN = 1;
	public static final int PKT_LOGIN_RTN = 2;
	public static final int PKT_LIVE_SIZE = 3;
	public static final int PKT_LIST_REQ = 4;
	public static final int PKT_LIVE_RESET = 5;
	public static final int PKT_LIST_REQ_RTN = 6;
	public static final int PKT_LOGOUT = 7;
	public static final int PKT_DUPLICATE = 8;
	public static final int PKT_ENFORCE = 9;
	public static final int PKT_TEXT = 10;	
	public static final int PKT_EAR_TEXT = 11;
	public static final int PKT_LIVE_STOP = 12;
	public static final int PKT_REC_START = 13;
	public static final int PKT_REC_STOP = 14;	
	public static final int PKT_LIVE_END = 15;
	public static final int PKT_PING = 16;
	public static final int PKT_CONNECT = 17;
	public static final int PKT_ADDBOT = 18;
	public static final int PKT_XPTLOGIN = 19;
	public static final int PKT_LOGINFAIL =	20;
	public static final int PKT_PWD = 21;
	public static final int PKT_FREEZE = 22;
	public static final int PKT_UNFREEZE = 23;
	public static final int PKT_PERSON_TEXT = 24;
	public static final int PKT_CP_TEXT = 30;
	public static final int PKT_CP_VOICE = 31;
	public static final int PKT_CP_ALIMI = 32;
	public static final int PKT_MBR_VOICE = 33;
	public static final int PKT_GRADECHAT = 34;
	public static final int PKT_TEXT_ECHO = 35;
	public static final int PKT_FIXED_IMAGE = 36;		// 고정이미지
	public static final int PKT_ROOM_STATE = 37;
	public static final int PKT_ROOM_MUTE = 38;
	public static final int PKT_IMG_UPLOAD = 40;
	public static final int PKT_XPT_CFG = 41;
	public static final int PKT_TEXT_MUTE = 42;
	public static final int PKT_FB_TEXT = 43;
	/**
	 * 1001 sits in this group but lies outside its numeric range.
	 */
	public static final int PKT_FIXED_IMAGE_LIST = 1001;	// 고정이미지 리스트		
	
	public static final int PKT_SUBXPT_REQ = 60;
	public static final int PKT_SUBXPT_START = 61;
	public static final int PKT_SUBXPT_END = 62;	
	
	/**
	 * 81 is declared before 71 to 77.
	 */
	public static final int PKT_EVENT_START = 81;
	public static final int PKT_MARQUEE_MSG = 75;
	public static final int PKT_MARQUEE_END = 76;
	public static final int PKT_ADM_START = 71;
	public static final int PKT_ADM_END = 72;
	public static final int PKT_ADM_REJECT = 73;
	public static final int PKT_MARQUEE_REM = 77;
	
	public static final int PKT_PEN_COLOR = 51;
	public static final int PKT_PEN_THICK = 52;
	public static final int PKT_DRAW_CLEAR = 53;
	public static final int PKT_DRAW_IMAGE = 54;	
	/**
	 * 50 comes before 51 to 54 in value, though it is declared last in its group.
	 */
	public static final int PKT_DRAW_FREE = 50;			// 전면그리기

	/**
	 * 104 to 107 are declared before 101 to 103.
	 */
	public static final int PKT_ADM_LOGIN = 104;	
	public static final int PKT_REAL_LIST = 105;	// 실시간동영상
	public static final int PKT_BOT_LIST = 106;
	public static final int PKT_MP4 = 107;
	
	// for 로봇
	public static final int PKT_BOT_LOGIN = 101;	// 로봇로그인 
	public static final int PKT_BOT_LOGOUT = 102;	// 로봇로그아웃
	public static final int PKT_VOD_LOGIN = 103;	// VOD 로그인

	public static final int PKT_VOD_MODE = 200;	//	VOD 모드메시지
	public static final int PKT_NEW_ROOM = 201;	// 채팅방 개설시
	public static final int PKT_RENEW_ROOM = 202;	// 채팅방 재설정
	
	public static final int PKT_EMOTICON = 203;	// 이모티콘
	public static final int PKT_SVR_VER = 204;	// 서버 버전 정보
	public static final int PKT_SE_GAIP = 205;
	public static final int PKT_BASEMESSAGE = 206;	// 기본 메시지


	public static final int PKT_RTMPSVR_CHG = 208;	// RTMP 서버변경
	
	public static final int PKT_MAN_LOGIN = 901;
	public static final int PKT_MAN_INFO = 902;
	
	/**
	 * Gbn() casts the parsed double to int, so GBN "9000.7" still matches 9000, and non-numeric
	 * text gives 0.
	 */
	public static final int PKT_JS_COMMAND = 9000;

	
	public static final int PKT_BASE_CNT = 88;
	public static final int PKT_CHGNIC = 80;			// 닉변경

	
	/**
	 * 207 lies between 206 and 208, which are declared further up.
	 */
	public static final int PKT_CONNECT_AUTONIC = 207;	//	자동 닉네임 부여

	//----------------------------------------------------------------------------------------------
	
	public static final int JS_CLOSE = 1;
	/**
	 * JS_ codes reuse PKT_ numbers (JS_CLOSE and PKT_LOGIN are both 1), so they are read from a
	 * command field such as CMD and never compared with GBN.
	 */
	public static final int JS_MINIMIZE = 2;
	public static final int JS_MAXIMIZE = 3;
	public static final int JS_IDOK = 4;
	public static final int JS_IDCANCEL = 5;
	public static final int JS_EXECUTE = 6;
	public static final int JS_ONREADY = 7;
	public static final int JS_ONFINDING = 8;
	public static final int JS_CALLSCRIPT = 9;
	public static final int JS_HTCAPTION = 10;
	public static final int JS_HTTOP = 11;
	public static final int JS_HTBOTTOM = 12;
	public static final int JS_HTTOPLEFT = 13;
	public static final int JS_HTBOTTOMRIGHT = 14;
	public static final int JS_HTTOPRIGHT = 15;
	public static final int JS_HTBOTTOMLEFT = 16;
	public static final int JS_HTLEFT = 17;
	public static final int JS_HTRIGHT = 18;
	public static final int JS_WNDPOS = 19;
	public static final int JS_POPUP =   20;
	public static final int JS_OPACITY = 21;
	
	public static final int JS_NOTI = 22;		// NOTIFY
	public static final int JS_BROWSER = 23;
	public static final int JS_FLASHWINDOW = 24;
	public static final int JS_CLOSE_ALL_CHAT = 25;
	public static final int JS_TOOLTIP = 26;		// 설정
	public static final int JS_SOUND = 27;			// 설정
	public static final int JS_VIBRATION = 28;		// 설정
	public static final int JS_STICKY = 29;			// 설정
	public static final int JS_CFG = 30;			// 설정 메뉴
	public static final int JS_UPLOAD = 31;			// show upload dialog
	public static final int JS_SHOW_POPUP = 32;		// show popup ( url )

}
