/*
 * Supplies the app's theme colors as Android ARGB ints. A single shared instance holds two
 * user-chosen colors, the main theme and the QA theme, as hex strings without '#'. Their setters
 * save each value through LSSharedPreferences and also cache it. Their getters load the value from
 * preferences only while the cache is still null, then parse it. Static getters return fixed
 * category colors and ignore the chosen theme entirely.
 */
package jp.zalvano.kumatoku.common;

import android.graphics.Color;

public class SkinManager {

    /**
     * Created once when the class loads, and getSharedManager always hands back this same object,
     * so both cached theme colors are shared app-wide.
     */
    private static final SkinManager sharedManager = new SkinManager();
    
    /**
     * Every constant is six hex digits without '#', so parseColor gives an opaque color: "8CC841"
     * becomes 0xFF8CC841.
     */
    private static final String SKIN_COLOR_DEFAULT ="8CC841";
    private static final String SKIN_COLOR_RED ="BD0000";
    private static final String SKIN_COLOR_BLUE ="2727A4";
    private static final String SKIN_COLOR_LIGHT_BLUE ="3498DB";
    private static final String SKIN_COLOR_REDDISH_PURPLE ="FF8C74";
    private static final String SKIN_COLOR_ORANGE ="F5911E";
    private static final String SKIN_COLOR_PURPLE ="5413AB";
    private static final String SKIN_COLOR_BROWN ="5E3821";
    /**
     * These constants match the categories named in their trailing comments and are used only by
     * the getSkinColorCategory* getters.
     */
    private static final String SKIN_COLOR_RECOMMEND ="ED1C23";   //おすすめ
    private static final String SKIN_COLOR_LUNCH ="DD8823";       //昼ごはん
    private static final String SKIN_COLOR_DINNER ="3D258E";      //夜ごはん
    private static final String SKIN_COLOR_SWEET ="FF7764";       //スイーツ
    private static final String SKIN_COLOR_BEAUTY ="E5C900";      //ビューティー
    private static final String SKIN_COLOR_LEARN ="C8D628";       //学ぶ・遊ぶ
    private static final String SKIN_COLOR_STAY_PLAY ="1A9850";    //泊まる・宿
    private static final String SKIN_COLOR_BAR ="C73576";         //飲み会
    private static final String SKIN_COLOR_TAKE_OUT ="26A4B7";    //お持ち帰り
    private static final String SKIN_COLOR_LIVING ="0D419A";      //暮らす
    private static final String SKIN_COLOR_OTHER ="EABD00";      //その他
    private static final String SKIN_COLOR_APPLICATION ="6B1787"; //アプリ
    private static final String SKIN_COLOR_REAL_ESTATE ="666666";  //不動産/賃貸
    
    /**
     * A separate palette for the Q&A categories, read only by the getSkinColorQnaCategory*
     * getters.
     */
    private static final String SKIN_COLOR_QNA_EAT ="FF3E00";          //食べる
    private static final String SKIN_COLOR_QNA_LIVING ="053E9C";       //住む
    private static final String SKIN_COLOR_QNA_SHOPPING ="E6CB00";     //買う
    private static final String SKIN_COLOR_QNA_STAY ="FF8C00";         //泊まる/遊ぶ
    private static final String SKIN_COLOR_QNA_LOCAL_EVENT ="0C994D";   //おくやみ/おめでとう
    private static final String SKIN_COLOR_QNA_OTHER ="4D4D4D";        //その他
    
    
    /**
     * Holds the main theme as a hex string; it stays null until setSkinColor runs or the first
     * getSkinColor loads it.
     */
    private String mCurrentSkinColor = null;
    /**
     * Holds the QA theme; it is cached and loaded independently of mCurrentSkinColor.
     */
    private String mQACurrentSkinColor = null;
    
    public static SkinManager getSharedManager() {
        return sharedManager;
    }
    
    public void setSkinColor(String skinColor) {
    	// The value is written to preferences as well as cached, so it can be read back once the
    	// cache starts out null again.
    	LSSharedPreferences.setMainThemeColor(skinColor);
    	mCurrentSkinColor = skinColor;
    }

    public int getSkinColor() {
    	// The value loads only while the cache is null, so a preference changed later without
    	// going through setSkinColor is not picked up.
    	if (mCurrentSkinColor == null) {
    		mCurrentSkinColor = LSSharedPreferences.getMainThemeColor();
    	}

        // The stored value must be 6 or 8 hex digits; anything else makes parseColor throw
        // IllegalArgumentException.
        return Color.parseColor("#" + mCurrentSkinColor);
    }
    
    public void setQASkinColor(String skinColor) {
    	LSSharedPreferences.setQAThemeColor(skinColor);
    	mQACurrentSkinColor = skinColor;
    }
    
    public int getQASkinColor() {
    	// Works the same way as getSkinColor, but uses the QA preference and its own cache.
    	if (mQACurrentSkinColor == null) {
    		mQACurrentSkinColor = LSSharedPreferences.getQAThemeColor();
    	}
        return Color.parseColor("#" + mQACurrentSkinColor);
    }
    
    /**
     * This static getter and those below return fixed colors that do not depend on the theme
     * chosen in setSkinColor.
     */
    public static int getSkinColorGreen() {
        return Color.parseColor("#" + SKIN_COLOR_DEFAULT);
    }
    
    public static int getSkinColorRed() {
        return Color.parseColor("#" + SKIN_COLOR_RED);
    }

    public static int getSkinColorBlue() {
        return Color.parseColor("#" + SKIN_COLOR_BLUE);
    }

    public static int getSkinColorLightBlue() {
        return Color.parseColor("#" + SKIN_COLOR_LIGHT_BLUE);
    }

    public static int getSkinColorReddishPurple() {
        return Color.parseColor("#" + SKIN_COLOR_REDDISH_PURPLE);
    }

    public static int getSkinColorOrange() {
        return Color.parseColor("#" + SKIN_COLOR_ORANGE);
    }
    
    public static int getSkinColorPurple() {
        return Color.parseColor("#" + SKIN_COLOR_PURPLE);
    }
    
    public static int getSkinColorBrown() {
        return Color.parseColor("#" + SKIN_COLOR_BROWN);
    }

    public static int getSkinColorCategoryRecommend() {				//おすすめ
    	return Color.parseColor("#" + SKIN_COLOR_RECOMMEND);
    }

    public static int getSkinColorCategoryLunch() {				//昼ごはん
    	return Color.parseColor("#" + SKIN_COLOR_LUNCH);
    }
    
    public static int getSkinColorCategoryDinner() {				//夜ごはん
    	return Color.parseColor("#" + SKIN_COLOR_DINNER);
    }

    public static int getSkinColorCategorySweet() {				//スイーツ
    	return Color.parseColor("#" + SKIN_COLOR_SWEET);
    }
    
    public static int getSkinColorCategoryBeauty() {				//ビューティ
    	return Color.parseColor("#" + SKIN_COLOR_BEAUTY);
    }
    
    public static int getSkinColorCategoryLearn() {				//学ぶ・遊ぶ
    	return Color.parseColor("#" + SKIN_COLOR_LEARN);
    }
    
    public static int getSkinColorCategoryStayPlay() {				//泊まる・宿
    	return Color.parseColor("#" + SKIN_COLOR_STAY_PLAY);
    }
    
    public static int getSkinColorCategoryBar() {				//飲み会
    	return Color.parseColor("#" + SKIN_COLOR_BAR);
    }
    
    public static int getSkinColorCategoryTakeOut() {				//お持ち帰り
    	return Color.parseColor("#" + SKIN_COLOR_TAKE_OUT);
    }
    
    public static int getSkinColorCategoryLiving() {				//暮らす
    	return Color.parseColor("#" + SKIN_COLOR_LIVING);
    }
    
    public static int getSkinColorCategoryOther() {				//その他
    	return Color.parseColor("#" + SKIN_COLOR_OTHER);
    }

    public static int getSkinColorCategoryApplication() {				//アプリ
    	return Color.parseColor("#" + SKIN_COLOR_APPLICATION);
    }
    
    public static int getSkinColorCategoryRealEstate() {				//不動産/賃貸
    	return Color.parseColor("#" + SKIN_COLOR_REAL_ESTATE);
    }
    
    public static int getSkinColorQnaCategoryEat() {				//食べる
    	return Color.parseColor("#" + SKIN_COLOR_QNA_EAT);
    }
    
    public static int getSkinColorQnaCategoryLiving() {				//住む
    	return Color.parseColor("#" + SKIN_COLOR_QNA_LIVING);
    }
    
    public static int getSkinColorQnaCategoryShopping() {				//買う
    	return Color.parseColor("#" + SKIN_COLOR_QNA_SHOPPING);
    }

    public static int getSkinColorQnaCategoryStay() {				//泊まる/遊ぶ
    	return Color.parseColor("#" + SKIN_COLOR_QNA_STAY);
    }
    
    public static int getSkinColorQnaCategoryLocalEvent() {				//おくやみ/おめでとう
    	return Color.parseColor("#" + SKIN_COLOR_QNA_LOCAL_EVENT);
    }
    
    public static int getSkinColorQnaCategoryOther() {				//その他
    	return Color.parseColor("#" + SKIN_COLOR_QNA_OTHER);
    }
    
    
}
