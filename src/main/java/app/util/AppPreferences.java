/*
 * Wraps the app's default SharedPreferences in typed getters and setters for lock settings,
 * gallery view options, cloud login state, counters, timestamps and ad behaviour. A
 * comma-separated configuration string saved through setConfigString is split by
 * getVersionSplitFields. Many positional getters each read one field of it and return a fixed
 * fallback whenever the field is missing or cannot be parsed. Timestamp setters record
 * System.currentTimeMillis(), and the matching checks compare that value plus a fixed interval
 * with the current time, so a check reads as due until its setter is first called. Every write
 * opens an editor, puts or removes one or a few values and commits synchronously before returning.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.meltevel.gallerylocklite.ChooseAlbumGalleryActivity;
import com.meltevel.gallerylocklite.GalleryActivity;
import com.meltevel.gallerylocklite.WatchDogActivity;

import com.meltevel.gallerylocklite.R;
import app.config.AppInfo;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class AppPreferences {


    /**
     * Default shared preferences of the context's package, so every instance built in the same app
     * reads and writes the same store and sees the others' committed values.
     */
    SharedPreferences prefs;

    public AppPreferences(Context context){

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }


	//ca8, tmp8(split code)가 저장되어있는 변수...
    public String getConfigString() {
        // Raw configuration string, empty until setConfigString stores one; while it is empty
        // every positional getter below returns its own fallback.
        return prefs.getString("tmp_tobedelete8", "");
    }
    public void setConfigString(String configStr) {
        SharedPreferences.Editor prefs_editor = prefs.edit();
        prefs_editor.putString("tmp_tobedelete8", configStr);
        // commit blocks until the value is written and returns a success flag, which is ignored
        // here as in every other setter of this class.
        prefs_editor.commit();
    }

    public int getAdDisplayLimit() {
        // Field 1 parsed as a whole number; an empty config, a missing field or a non-numeric
        // value throws, the exception is swallowed and 20 is kept. isAdCheckDue reads the result
        // as minutes.
        int limit = 20;
        try {
            limit = Integer.parseInt(this.getVersionSplitFields()[1]);
        } catch (Exception e) {

        }
        return limit;
    }

    /**
     * Same pattern as every getSplitField method: the index is read directly, and an index past
     * the end of the split array throws and leaves the default, here "6".
     */
    public String getSplitField7() {
        String s = "6";
        try {
            s = this.getVersionSplitFields()[7];
        } catch (Exception e) {

        }
        return s;
    }
	public String getSplitField9() {
        String s = "4";
        try {
            s = this.getVersionSplitFields()[9];
        } catch (Exception e) {

        }
        return s;
    }
    public String getSplitField15() {
        String s = "2";
        try {
            s = this.getVersionSplitFields()[15];
        } catch (Exception e) {

        }
        return s;
    }
    /**
     * Fields 27, 48, 52 and 53 fall back to an empty string rather than a number, so callers get
     * "" whenever the field is absent.
     */
    public String getSplitField27() {
        String s = "";
        try {
            s = this.getVersionSplitFields()[27];
        } catch (Exception e) {

        }
        return s;
    }
    public String getSplitField48() {
        String s = "";
        try {
            s = this.getVersionSplitFields()[48];
        } catch (Exception e) {

        }
        return s;
    }
    public String getSplitField46() {
        String s = "23";
        try {
            s = this.getVersionSplitFields()[46];
        } catch (Exception e) {

        }
        return s;
    }
    public String getSplitField52() {
        String s = "";
        try {
            s = this.getVersionSplitFields()[52];
        } catch (Exception e) {

        }
        return s;
    }
    public String getSplitField53() {
        String s = "";
        try {
            s = this.getVersionSplitFields()[53];
        } catch (Exception e) {

        }
        return s;
    }
    /**
     * Fields 30 to 34 all share the fallback "21" when absent.
     */
    public String getSplitField31() {
        String s = "21";
        try {
            s = this.getVersionSplitFields()[31];
        } catch (Exception e) {

        }
        return s;
    }
    public String getSplitField33() {
        String s = "21";
        try {
            s = this.getVersionSplitFields()[33];
        } catch (Exception e) {

        }
        return s;
    }
    public String getSplitField32() {
        String s = "21";
        try {
            s = this.getVersionSplitFields()[32];
        } catch (Exception e) {

        }
        return s;
    }
    public String getSplitField34() {
        String s = "21";
        try {
            s = this.getVersionSplitFields()[34];
        } catch (Exception e) {

        }
        return s;
    }
    public String getSplitField30() {
        String s = "21";
        try {
            s = this.getVersionSplitFields()[30];
        } catch (Exception e) {

        }
        return s;
    }
    public String getSplitField42() {
        String s = "5";
        try {
            s = this.getVersionSplitFields()[42];
        } catch (Exception e) {

        }
        return s;
    }
    public String getSplitField28() {
        String s = "11";
        try {
            s = this.getVersionSplitFields()[28];
        } catch (Exception e) {

        }
        return s;
    }
    public boolean isSplitFlag12() {
        // Defaults to true, unlike the other flag readers: an empty config or a missing field
        // keeps true, and only a present field 12 that is not exactly "Y" turns it off.
        boolean b = true;
        try {
            String[] s = getVersionSplitFields();
            if ("Y".equals(s[12])) b = true;
            else b = false;
        } catch (Exception e) {

        }

        return b;
    }

    public boolean isSplitFlag23Part2() {
        boolean b = false;
        try {
            // Field 23 is itself colon-separated; for a field "A:B:Y:N" this returns true from
            // sub-part 2, while isSplitFlag23Part3 reads sub-part 3 and returns false. A missing
            // field or sub-part keeps false.
            String[] s1 = getVersionSplitFields()[23].split(":");
            if ("Y".equals(s1[2])) {
                b = true;
            } else b = false;
        } catch (Exception e) {

        }

        return b;
    }

    public boolean isSplitFlag23Part3() {
        boolean b = false;
        try {
            String[] s1 = getVersionSplitFields()[23].split(":");
            if ("Y".equals(s1[3])) {
                b = true;
            } else b = false;
        } catch (Exception e) {

        }

        return b;
    }

    /**
     * Sub-part 0 of field 23; isUpdateRequired parses it as a version code, while saveUpdateCode
     * and isUpdateCodeMatched handle it as text.
     */
    public String getSplitField23Value0() {
        String s2 = "";
        try {
            String[] s1 = getVersionSplitFields()[23].split(":");
            s2 = s1[0];
        } catch (Exception e) {

        }

        return s2;
    }

    public String getSplitField23Value1() {
        String s2 = "";
        try {
            String[] s1 = getVersionSplitFields()[23].split(":");
            s2 = s1[1];
        } catch (Exception e) {

        }
        return s2;

    }

    public boolean isSplitFlag22() {
        boolean b = false;
        try {
            String s22 = getVersionSplitFields()[22];
            // An empty field 22 counts the same as "Y". Because String.split drops trailing empty
            // strings, a blank slot 22 only exists as "" when some later field is non-empty; if
            // the array ends before index 22 the exception keeps false.
            if ("Y".equals(s22) || "".equals(s22)) {
                b = true;
            } else b = false;
        } catch (Exception e) {

        }

        return b;
    }

    public boolean isSplitFlag35() {
        boolean b = false;
        try {
            String[] s1 = getVersionSplitFields();
            // This and the flags for fields 36, 37, 29 and 38 need exactly "Y"; lowercase, any
            // other value or a missing field gives false.
            if ("Y".equals(s1[35])) b = true;
            else b = false;
        } catch (Exception e) {

        }


        return b;
    }


    public boolean isSplitFlag36() {
        boolean b = false;
        try {
            String[] s1 = getVersionSplitFields();
            if ("Y".equals(s1[36])) b = true;
            else b = false;
        } catch (Exception e) {

        }

        return b;
    }


    public boolean isSplitFlag37() {
        boolean b = false;
        try {
            String[] s1 = getVersionSplitFields();
            if ("Y".equals(s1[37])) b = true;
            else b = false;
        } catch (Exception e) {

        }

        return b;
    }

    public boolean isSplitFlag29() {
        boolean b = false;
        try {
            String[] s1 = getVersionSplitFields();
            if ("Y".equals(s1[29])) b = true;
            else b = false;
        } catch (Exception e) {

        }

        return b;
    }

    public boolean isSplitFlag38() {
        boolean b = false;
        try {
            String[] s1 = getVersionSplitFields();
            if ("Y".equals(s1[38])) b = true;
            else b = false;
        } catch (Exception e) {

        }

        return b;
    }



    //설정 문자열을 ',' 구분자로 분리..
    public String[] getVersionSplitFields() {

        String s = this.getConfigString();

        // split drops trailing empty strings, so the array can be shorter than the highest index a
        // getter expects; the getters depend on catching the resulting out-of-bounds exception to
        // fall back. A fresh array is built on every call.
        return s.split(",");
    }



    public boolean isAdCheckDue(Context context) {

        // Due once getAdDisplayLimit minutes have passed since markAdCheckTime: with the last
        // check at time T and a limit of 20, due is T + 1,200,000 ms. If the time was never
        // marked, lastTime is 0 and the check is due at once; AppConfig.DEBUG makes it always due.
        long lastTime = prefs.getLong("ad_type_check_time", 0);   //마지막 체크 시간..

        int adCheckTime = AppUtils2.isKoreanLocale(context)
                ? this.getAdDisplayLimit() : this.getAdDisplayLimit();

        long due = lastTime + adCheckTime * 60 * 1000;

        return AppConfig.DEBUG ? true
                : due > System.currentTimeMillis() ? false : true;
    }

	public boolean isMultiTransfer() {
        return prefs.getBoolean("multi_transfer", false);
    }

	public long getTmpTimestamp5() {
        return prefs.getLong("tmp_tobedelete5", 0);   //마지막 체크 시간..
    }

    /**
     * Stores the moment of the call; getTmpTimestamp5 reads it back, returning 0 if it was never
     * set.
     */
    public void setTmpTimestamp5() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("tmp_tobedelete5", System.currentTimeMillis());
        ed.commit();
    }

    public String getDriveAccount() {
        return prefs.getString("drive_account", "");
    }

    public void setDriveAccount(String account) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("drive_account", account);
        ed.commit();
    }

    public boolean isMultiModeNeverShown(Context context) {

        return prefs.getBoolean("multiModeNeverShown", false);
    }

    public void setMultiModeNeverShown(boolean bNeverShown) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("multiModeNeverShown", bNeverShown);

        ed.commit();
    }

    public void setGridModeNeverShown(boolean bNeverShown) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("gridModeNeverShown", bNeverShown);

        ed.commit();
    }

    public long getTmpTimestamp2() {
        return prefs.getLong("tmp_tobedelete2", 0);
    }

    public void setTmpTimestamp2() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("tmp_tobedelete2", System.currentTimeMillis());
        ed.commit();
    }

    public boolean isTwoDayCooldownOver2() {
        // True once twenty days (1,728,000,000 ms, still within int range before it is added to
        // the long) have passed since setTmpTimestamp2; true right away if that setter was never
        // called.
        return prefs.getLong("tmp_tobedelete2", 0) + 20 * 24 * 60 * 60 * 1000 <= System.currentTimeMillis();   //마지막 체크 시간..

    }

    public boolean isAlbumThumbnailCleanupDue() {
        // True once a full day has passed since markAlbumThumbnailCleanupTime, or immediately when
        // it was never called, because the stored time then defaults to 0.
        return prefs.getLong("tmp_tobedelete15", 0) + 24 * 60 * 60 * 1000 <= System.currentTimeMillis();   //마지막 체크 시간..

    }

    public void markAlbumThumbnailCleanupTime() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("tmp_tobedelete15", System.currentTimeMillis());
        ed.commit();
    }

    public int getTmpCounter34() {
        return prefs.getInt("tmp_tobedelete34", 0);
    }

    public void incrementTmpCounter34() {
        SharedPreferences.Editor ed = prefs.edit();
        // Read-then-write through getTmpCounter34, which starts from 0 when the key is absent.
        ed.putInt("tmp_tobedelete34", this.getTmpCounter34() + 1);
        ed.commit();
    }

    public boolean isTmpFlag40() {
        return prefs.getBoolean("tmp_tobedelete40", false);

    }

    public void setTmpFlag40(boolean flag) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("tmp_tobedelete40", flag);
        ed.commit();
    }

    public void incrementWrongRecoveryCodeCount() {
        SharedPreferences.Editor ed = prefs.edit();
        // Starts from 0 when absent; isWrongRecoveryCodeCountAtLeast3 turns true from the third
        // call on and stays true until resetWrongRecoveryCodeCount writes 0.
        ed.putInt("tmp_tobedelete42", prefs.getInt("tmp_tobedelete42", 0) + 1);
        ed.commit();
    }

    public boolean isWrongRecoveryCodeCountAtLeast3() {
        return prefs.getInt("tmp_tobedelete42", 0) >= 3;
    }


    public void resetWrongRecoveryCodeCount() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("tmp_tobedelete42", 0);
        ed.commit();
    }

	public String getRecoveryEmail() {
        return prefs.getString("tmp_tobedelete23", "");

    }

    public void setRecoveryEmail(String val) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("tmp_tobedelete23", val);
        ed.commit();
    }

    public int getFakePopupCount() {
        return prefs.getInt("FakePopupCnt", 0);
    }

    public void incrementFakePopupCount() {
        SharedPreferences.Editor ed = prefs.edit();
        // Same increment-from-0 pattern as the other counters; getFakePopupCount reads the value
        // back.
        ed.putInt("FakePopupCnt", prefs.getInt("FakePopupCnt", 0) + 1);
        ed.commit();
    }


    public void setTmpTimestamp17() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("tmp_tobedelete17", System.currentTimeMillis());
        ed.commit();
    }

    /** 
	 * 타임스탬프를 체크하여 하루가 지났는지 체크
	 */
    public boolean isDailyCooldownOver17(Context context) {
        // A timestamp never set gives 0 plus one day, which is long past, so the check is true.
        // Otherwise it turns true 86,400,000 ms after setTmpTimestamp17; AppConfig.DEBUG forces
        // true.
        long timeStamp = prefs.getLong("tmp_tobedelete17", 0) + 24 * 60 * 60 * 1000;   //마지막 체크 시간..

        return AppConfig.DEBUG ? true
                : timeStamp > System.currentTimeMillis() ? false : true;
    }

    public void setTmpTimestamp6() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("tmp_tobedelete6", System.currentTimeMillis());
        ed.commit();
    }

    // 타임스탬프를 체크하여 2시간이 지났는지 체크
    public boolean isTwoHourCooldownOver6() {
        // Two hours is 7,200,000 ms after setTmpTimestamp6, with the same never-set and DEBUG
        // behaviour as the daily check.
        long timeStamp = prefs.getLong("tmp_tobedelete6", 0) + 2 * 60 * 60 * 1000;   //마지막 체크 시간..

        return AppConfig.DEBUG ? true
                : timeStamp > System.currentTimeMillis() ? false : true;
    }

    // 현재 시간으로부터 5일 뒤의 시간을 저장
    public void setTmpExpiryTime() {
        // The 5L literal keeps the product in long arithmetic. Unlike the other timestamp setters,
        // this one stores an absolute time five days ahead rather than the moment of the call.
        long expiry = System.currentTimeMillis() + 5L * 24 * 60 * 60 * 1000;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("tmp_tobedelete", expiry);
        ed.commit();
    }

    public boolean isUpdateRequiredByCode(Context context) {

        try {

            String[] vs = this.getVersionSplitFields();

            PackageManager mgr = context.getPackageManager();
            PackageInfo info = mgr.getPackageInfo(context.getPackageName(), 0);

            // Field 0 holds "code:flag". The result is true only when the flag is exactly "Y" and
            // the installed versionCode is below code: with field "120:Y" and installed 118 it is
            // true, and with "120:N" it is false. A missing sub-part, a non-numeric code or a
            // failed package lookup ends in false.
            if ("Y".equals(vs[0].split(":")[1]) && info.versionCode < Integer.parseInt(vs[0].split(":")[0]))
                return true;
        } catch (Exception e) {

        }

        return false;
    }

    public void saveUpdateCode() {
        SharedPreferences.Editor ed = prefs.edit();
        // Copies sub-part 0 of field 23 so that isUpdateCodeMatched can later tell whether this
        // same code was already stored.
        ed.putString("new_update_v_code", this.getSplitField23Value0());
        ed.commit();


    }

    public boolean isPollNeverShown() {

        return prefs.getBoolean("pollNeverShown", false);
    }

    public void markPollNeverShown() {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("pollNeverShown", true);

        ed.commit();
    }


    public boolean isUpdateCodeMatched() {

        // Before saveUpdateCode has run, the stored value defaults to "0", so it matches only when
        // sub-part 0 is literally "0". When the config lacks field 23 the comparison is against ""
        // and fails.
        if (prefs.getString("new_update_v_code", "0").equals(this.getSplitField23Value0())) return true;
        else return false;
    }

    public boolean isFailedUnlockCountAtLeast3() {
        // Both thresholds read the one counter that incrementFailedUnlockCount raises and
        // resetFailedUnlockCount sets back to 0.
        return prefs.getInt("tmp_tobedelete24", 0) >= 3;
    }

    public boolean isFailedUnlockCountAtLeast5() {
        return prefs.getInt("tmp_tobedelete24", 0) >= 5;
    }

    public void incrementFailedUnlockCount() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("tmp_tobedelete24", prefs.getInt("tmp_tobedelete24", 0) + 1);
        ed.commit();
    }

    public void resetFailedUnlockCount() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("tmp_tobedelete24", 0);
        ed.commit();
    }


    public boolean isTmpFlag39() {
        return prefs.getBoolean("tmp_tobedelete39", false);

    }

    public void setTmpFlag39(boolean flag) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("tmp_tobedelete39", flag);
        ed.commit();
    }

    public boolean isTmpFlag38() {
        return prefs.getBoolean("tmp_tobedelete38", false);
    }

    public void setTmpFlag38(boolean flag) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("tmp_tobedelete38", flag);
        ed.commit();
    }

    public boolean isTmpFlag37() {
        return prefs.getBoolean("tmp_tobedelete37", false);
    }

    public void setTmpFlag37(boolean flag) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("tmp_tobedelete37", flag);
        ed.commit();
    }

    public boolean isTmpFlag35() {
        return prefs.getBoolean("tmp_tobedelete35", false);
    }

    public void markTmpFlag35() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("tmp_tobedelete35", true);
        ed.commit();
    }

    public boolean isTmpFlag33() {
        return prefs.getBoolean("tmp_tobedelete33", false);
    }

    public void setTmpFlag33(boolean flag) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("tmp_tobedelete33", flag);
        ed.commit();
    }

    public boolean isTmpFlag30() {
        return prefs.getBoolean("tmp_tobedelete30", false);
    }

    public void setTmpFlag30(boolean flag) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("tmp_tobedelete30", flag);
        ed.commit();
    }

    public boolean isTmpFlag29() {
        // Unlike the other tmp flags, this one defaults to true when it was never written.
        return prefs.getBoolean("tmp_tobedelete29", true);
    }

    public void setTmpFlag29(boolean flag) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("tmp_tobedelete29", flag);
        ed.commit();
    }

    public boolean isTmpFlag25() {
        return prefs.getBoolean("tmp_tobedelete25", false);
    }

    public void setTmpFlag25(boolean flag) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("tmp_tobedelete25", flag);
        ed.commit();
    }

    public int getTmpCounter12() {
        return prefs.getInt("tmp_tobedelete12", 0);
    }

    public void resetTmpCounter12() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("tmp_tobedelete12", 0);
        ed.commit();
    }

    public void incrementTmpCounter12() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("tmp_tobedelete12", this.getTmpCounter12() + 1);
        ed.commit();
    }

    public void setTmpTimestamp14() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("tmp_tobedelete14", System.currentTimeMillis());
        ed.commit();
    }


    /**
     * 처음 시작 여부..사용자가 한번이라도 접속하였으면..
     *
     * @return
     */
    public boolean isFirstStart() {
        // Defaults to true until markFirstStartDone writes false; nothing in this class sets it
        // back to true.
        return prefs.getBoolean("firstStart", true);
    }

    public void markFirstStartDone() {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("firstStart", false);

        ed.commit();
    }

    public void markImportNeverShown() {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("importNeverShown", true);

        ed.commit();
    }

    public boolean isSampleGalleryInitialized() {
        return prefs.getBoolean("initSampleGallery", false);
    }

    public void markSampleGalleryInitialized() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("initSampleGallery", true);
        ed.commit();
    }

    public boolean isShowFakePopup() {
        return prefs.getBoolean("use_fake_popup", false);
    }

    public void enableAndResetLogin() {
        // Turns the password on, switches auto login on if it is off, and restores the built-in
        // default password if a different one is stored, all in one commit; values already correct
        // are not written again.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("enable_password", true);

        if (!isAutoLogin()) ed.putBoolean("auto_login", true);
        if (!"7777".equals(getPassword())) ed.putString("pwd", "7777");

        ed.commit();
    }

    public boolean isAutoLogin() {

        return prefs.getBoolean("auto_login", false);
    }


    public boolean isPasswordEnabled() {
        // Password protection counts as on when never set.
        return prefs.getBoolean("enable_password", true);
    }


    public void setAutoLogin(boolean f) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("auto_login", f);

        ed.commit();
    }


    public boolean isUsePattern() {
        return prefs.getBoolean("use_pattern", false);
    }

    public void setUsePattern(boolean f) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("use_pattern", f);

        ed.commit();
    }

    public boolean isPasswordShare() {
        return prefs.getBoolean("use_password_share", false);
    }


    public String getPassword() {

        // Falls back to the same built-in default that enableAndResetLogin and resetPassword
        // write.
        return prefs.getString("pwd", "7777");
    }

    public void setPassword(String pwd) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("pwd", pwd);

        ed.commit();
    }

    public void resetPassword(Context context) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("pwd", "7777");

        ed.commit();

        // Besides restoring the default password, this deletes the gesture key file from the app's
        // private files; Context.deleteFile returns false when there is no such file, and that
        // result is ignored.
        context.deleteFile("perfect_applock_gesture.key");
    }


    public String getQuestion(Context context) {
        // When no question is stored the default comes from a string resource, so it follows the
        // current resource locale.
        return prefs
                .getString("question",
                        context.getResources().getString(
                                R.string.default_question));
    }

    public void setQuestion(String question) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("question", question);

        ed.commit();
    }


    public String getPasswordFindHint() {
        return prefs
                .getString("password_find_hint", "");
    }

    public void setPasswordFindHint(String hint) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("password_find_hint", hint);

        ed.commit();
    }


    public int getRunCount() {

        return prefs.getInt("run_cnt", 0);
    }

    public void incrementRunCount() {

        SharedPreferences.Editor ed = prefs.edit();
        // Read-then-write through getRunCount, starting from 0 on a fresh install.
        ed.putInt("run_cnt", this.getRunCount() + 1);

        ed.commit();
    }


    /**
     * The click markers here only ever write true in this class, so once set they stay set.
     */
    public void markFolderLongClicked() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("folder_long_clicked", true);
        ed.commit();
    }

    public boolean isFolderLongClicked() {
        return prefs.getBoolean("folder_long_clicked", false);
    }

    public void markGalleryLongClicked() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("gallery_long_clicked", true);
        ed.commit();
    }

    public boolean isGalleryLongClicked() {
        return prefs.getBoolean("gallery_long_clicked", false);
    }

    public void markSlideMenuLongClicked() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("slide_menu_long_clicked", true);
        ed.commit();
    }

    public boolean isSlideMenuLongClicked() {
        return prefs.getBoolean("slide_menu_long_clicked", false);
    }

    public void markFolderClicked() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("folder_clicked", true);
        ed.commit();
    }

    public boolean isFolderClicked() {
        return prefs.getBoolean("folder_clicked", false);
    }

    public void markAddClicked() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("add_clicked", true);
        ed.commit();
    }

    public boolean isAddClicked() {
        return prefs.getBoolean("add_clicked", false);
    }

    public void disableStealthMode() {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("stealth_mode", false);

        ed.commit();
    }

    public void setVersion(String version) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("version", version);

        ed.commit();
    }

    public String getVersion() {
        return prefs.getString("version", "");
    }

    public boolean isVersionChanged(String version) {

        // False while no version is stored yet: with stored "" and version "2.0" this returns
        // false, whereas isVersionDifferent returns true for the same input.
        return !"".equals(getVersion()) &&
                !getVersion().equals(version);
    }

    public boolean isVersionDifferent(String version) {

        return !getVersion().equals(version);
    }


    public void setVersionCode(int versionCode) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("versionCode", versionCode);

        ed.commit();
    }

    public int getVersionCode() {
        // -1 marks that setVersionCode was never called; isUpdateRequired treats it as "no update
        // needed".
        return prefs.getInt("versionCode", -1);
    }


    public int getAndroidVersion() {
        return prefs.getInt("android_version", 0);
    }

    public void setAndroidVersion(int androidVersion) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("android_version", androidVersion);

        ed.commit();
    }


    // Check for Android version change...
    public boolean isAndroidVersionChanged(int androidVersion) {

        // 0 means setAndroidVersion was never called, so the first check after install reports no
        // change.
        return getAndroidVersion() != 0 &&
                getAndroidVersion() != androidVersion;

    }


    public String pickAdType(Context context) {

        String adType = "";
        String resultString = "";

        boolean bKorean = AppUtils2.isKoreanLocale(context);

        // The locale selects which stored spec is used. A spec has the form values=weights, with
        // both halves colon-separated and the weights counted out of 10.
        adType = bKorean ? prefs.getString("ad_type", "7:2:3:4=10:0:0:0")
                : prefs.getString("ad_type_eng", "7:9=10:0");


        try {
            if (adType == null || adType.indexOf("=") == -1) {
                // A spec without '=' is taken whole as the single choice and is checked below like
                // any other result.
                resultString = bKorean ? prefs.getString("ad_type", "7") : prefs.getString("ad_type_eng", "7");
            } else {

                String spValues2, spPercentages;

                Random r = new Random();

                spValues2 = adType.split("=")[0]; //6:3:4
                spPercentages = adType.split("=")[1]; //60:30:40
                String[] aryA = spValues2.split(":");
                String[] aryB = spPercentages.split(":");

                // randNum is 0 to 9, and the loop adds weights until the running sum exceeds it.
                // With "7:2:3:4=10:0:0:0" the first weight already reaches 10, so "7" is always
                // chosen; with "5:6=5:5" a draw of 0–4 picks "5" and 5–9 picks "6". If the weights
                // sum below 10, a high draw picks nothing and the result stays empty.
                int randNum = r.nextInt(10);
                int ntemp = 0;
                for (int i = 0; i < aryB.length; i++) {
                    ntemp += Integer.parseInt(aryB[i]);
                    if (randNum < ntemp) {
                        resultString = aryA[i];
                        break;
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();

            // Any parse or index error, such as a non-numeric weight or fewer values than weights,
            // falls back to "7".
            resultString = "7";

        }

        if (bKorean) {
            try {
                // Stripping '=' and ':' and parsing the rest checks that the choice is an
                // int-sized number; if that fails, or if the result is empty, "7" is used. The
                // non-Korean branch applies the identical check.
                String s1 = resultString.replaceAll("=", "");
                s1 = s1.replaceAll(":", "");
                int n = Integer.parseInt(s1);
            } catch (Exception e) {
                resultString = "7";
            }

            if ("".equals(resultString)) resultString = "7";
        } else {
            try {
                String s1 = resultString.replaceAll("=", "");
                s1 = s1.replaceAll(":", "");
                int n = Integer.parseInt(s1);
            } catch (Exception e) {
                resultString = "7";
            }

            if ("".equals(resultString)) resultString = "7";

        }

        return resultString;

    }

    public void setAdType(String adType) {
        SharedPreferences.Editor ed = prefs.edit();
        // Stores the Korean-locale spec in the values=weights form that pickAdType parses;
        // setAdTypeEnglish stores the other locale's spec.
        ed.putString("ad_type", adType);

        ed.commit();
    }

    public void setAdTypeEnglish(String adTypeEng) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("ad_type_eng", adTypeEng);

        ed.commit();
    }

    public String getAdType() {


        // Same default spec that pickAdType falls back to, so both agree when nothing is stored.
        String s = prefs.getString("ad_type", "7:2:3:4=10:0:0:0");

        return s;
    }

    public String getAdTypeEnglish() {

        String s = prefs.getString("ad_type_eng", "7:9=10:0");

        return s;
    }

    public void markAdCheckTime() {
        SharedPreferences.Editor ed = prefs.edit();
        // Starts the interval that isAdCheckDue measures.
        ed.putLong("ad_type_check_time", System.currentTimeMillis());
        ed.commit();
    }

    public int getTmpInt27() {
        // Defaults to 140 when never written; this class has no setter for the key.
        return prefs.getInt("tmp_tobedelete27", 140);
    }

    public String getMp3Path() {

        return prefs.getString("mp3_path", "");
    }

    public void setMp3Path(String mp3Path) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("mp3_path", mp3Path);

        ed.commit();
    }

    public String getPasswordFaceMessage(Context context) {
        return prefs
                .getString("pwd_face_msg",
                        context.getResources().getString(
                                R.string.default_face_message));
    }


    public boolean isHiddenHintShown() {
        return prefs.getBoolean("hidden_hint", false);

    }

    /** The gallery's tip dialog was confirmed once. */
    public boolean isTipShown() {
        return prefs.getBoolean("gallery_tip_shown", false);
    }

    public void setTipShown() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("gallery_tip_shown", true);
        ed.commit();
    }


    public boolean isPwdFaceTransparent() {
        // Defaults to true when never set, as do the mp3 bar, auto media scan, screen off, home
        // exit, draw path and mp3 auto enable settings below.
        return prefs.getBoolean("pwd_face_transparent", true);
    }


    public boolean isMp3PlayOn() {
        return prefs.getBoolean("mp3_play_on", false);
    }

    public boolean isMp3Random() {
        return prefs.getBoolean("mp3_random", false);
    }

    public boolean isMp3ShowBar() {
        return prefs.getBoolean("mp3_show_bar", true);
    }


    public boolean isRandomOrder() {
        return prefs.getBoolean("random_order", false);
    }

    public boolean isAutoMediaScanEnabled() {
        return prefs.getBoolean("use_auto_media_scan", true);
    }

    public boolean isScreenOffEnabled() {
        return prefs.getBoolean("use_screen_off", true);
    }

    public boolean isVibrationEnabled() {
        return prefs.getBoolean("use_vibra", false);
    }

    public boolean isWifiOnly() {
        return prefs.getBoolean("wifi_only", false);
    }

    public boolean isUseEnLocale() {
        return prefs.getBoolean("use_en_locale", false);
    }

    public boolean isHomeExitEnabled() {
        return prefs.getBoolean("use_home_exit", true);
    }

    public void setCloudTip(boolean f) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("cloud_tip", f);
        ed.commit();
    }


    public String getSortOrder(String folder) {

        // The key is built per folder by appending the folder name. An empty stored string is
        // treated like absence and returns SORT_ID, so setSortOrder(folder, "") reads back the
        // same as clearSortOrder.
        String s = prefs.getString("sortOrder_" + folder, "SORT_ID");

        if ("".equals(s)) s = "SORT_ID";

        return s;
    }

    public void setSortOrder(String folder, String sort) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("sortOrder_" + folder, sort);

        ed.commit();
    }

    public void clearSortOrder(String folder) {

        SharedPreferences.Editor ed = prefs.edit();
        // Removes the key instead of writing a value, so the next read falls back to the default.
        ed.remove("sortOrder_" + folder);

        ed.commit();
    }



    public String getFolderSortOrder() {

        return prefs.getString("folderSortOrder", "SORT_DATE_ASC");
    }

    public void setFolderSortOrder(String sort) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("folderSortOrder", sort);

        ed.commit();
    }

    public String getFilterBy(String folder) {

        // Per-folder filter with the same empty-means-default rule as the sort order.
        String s = prefs.getString("filterBy_" + folder, "FILTER_ALL");

        if("".equals(s)) s = "FILTER_ALL";

        return s;
    }

    public void setFilterBy(String folder, String filter) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("filterBy_" + folder, filter);

        ed.commit();
    }

    public void clearFilterBy(String folder) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.remove("filterBy_" + folder);

        ed.commit();
    }
    

    public String getListingMode(String folder) {

        // Per-folder listing mode with the same empty-means-default rule, using AppConfig's
        // default.
        String s = prefs.getString("listing_mode_" + folder, AppConfig.DEFAULT_LISTING_MODE);

        if ("".equals(s)) s = AppConfig.DEFAULT_LISTING_MODE;

        return s;
    }

    public void setListingMode(String folder, String mode) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("listing_mode_" + folder, mode);

        ed.commit();
    }

    public void clearListingMode(String folder) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.remove("listing_mode_" + folder);

        ed.commit();
    }

    public String getFolderViewMode() {

        // Unlike the per-folder getters, an empty stored mode is returned unchanged.
        String s = prefs.getString("folder_view_mode", AppConfig.DEFAULT_FOLDER_VIEW_MODE);

        return s;
    }

    public void setFolderViewMode(String mode) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("folder_view_mode", mode);

        ed.commit();
    }


    public int getSlideshowDelayMillis() {

        // Stored as a string of whole seconds, with half a second added: the default "4" gives
        // 4500 ms. A non-numeric stored value throws NumberFormatException to the caller.
        return 500 + Integer.parseInt(prefs.getString("slideshow_seconds", "4")) * 1000;
    }

    public boolean isDrawPathEnabled() {

        return prefs.getBoolean("use_draw_path", true);
    }


    /**
     * encode 저장을 위한 보조 함수들
     */
    public int getTmpCounter16(int importSource) {
        String encodeSource;
        try {
            // The count for each import source is kept as an encoded string under a key suffixed
            // with the source number; when the key is absent, the built-in encoded default is
            // decoded instead.
            encodeSource = prefs
                    .getString("tmp_tobedelete16" + importSource,
                            "MzEyNDA="
                    );
        } catch (Exception e) {
            e.printStackTrace();

            encodeSource = ("" + AppInfo.IMPORT_LIMIT);
        }

        int ret = 0;

        // 저장된 값은 "3124" 접두어 뒤에 횟수가 붙은 형태
        try {
            // After Codec.decode, the first four characters are a fixed prefix and the rest is the
            // count, so substring(4) keeps only the count. Any failure to decode or parse returns
            // AppInfo.IMPORT_LIMIT, which makes the source look used up.
            ret = Integer.parseInt(Codec.decode(
                    encodeSource)
                    .substring(4));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            ret = AppInfo.IMPORT_LIMIT;
        } catch (Exception e) {
            e.printStackTrace();
            ret = AppInfo.IMPORT_LIMIT;
        }

        return ret;
    }

    /** Files transferred to or from the cloud (1 Dropbox, 2 Google Drive) without the add-on. */
    public int getUsageCount(int cloud) {
        // Returns the same value as getTmpCounter16 for the given source number.
        return getTmpCounter16(cloud);
    }

    /** The lite edition can be upgraded to the full one. */
    public boolean isUpgradeAvailable() {
        return AppConfig.lockEnabled;
    }

    public void incrementTmpCounter16(int importSource) {
        // When AppConfig.USE_IMPORT_LIMIT is off, nothing is written and the stored count stays
        // where it is.
        if (!AppConfig.USE_IMPORT_LIMIT)
            return;


        String key = "tmp_tobedelete16" + importSource;
        int curCount = this.getTmpCounter16(importSource);

        // Writes only below the limit, so the stored count never passes IMPORT_LIMIT: with a limit
        // of 5, a count of 4 becomes 5 and a count of 5 is left alone without any signal. The new
        // count goes behind the same four-character prefix that getTmpCounter16 strips.
        if (curCount < AppInfo.IMPORT_LIMIT) {
            SharedPreferences.Editor ed = prefs.edit();

            ed.putString(key, Codec.encode("3124" + (curCount + 1)));

            ed.commit();
        }
    }

    public String getTmpString31() {
        return prefs.getString("tmp_tobedelete31", "");
    }

    public void setTmpString31(String val) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("tmp_tobedelete31", val);
        ed.commit();
    }


    public int getCurrentCloud() {
        return prefs.getInt("current_cloud", 0);
    }

    public void setCurrentCloud(int num) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("current_cloud", num);
        ed.commit();
    }

    public boolean isCloudLoggedOn(int type) {

        boolean loggedOn = false;
        // Types 1 to 6 each have their own key and read as logged on (true) until setCloudLoggedOn
        // writes false; any other type returns false.
        switch (type) {
            case 1:
                loggedOn = prefs.getBoolean("dropbox_logon",
                        true);
                break;
            case 2:
                loggedOn = prefs.getBoolean("drive_logon",
                        true);
                break;
            case 3:
                loggedOn = prefs.getBoolean("box_logon",
                        true);
                break;

            case 4:
                loggedOn = prefs.getBoolean("tcloud_logon",
                        true);
                break;
            case 5:
                loggedOn = prefs.getBoolean("naver_logon",
                        true);
                break;
            case 6:
                loggedOn = prefs.getBoolean("ucloud_logon",
                        true);
                break;

        }

        return loggedOn;
    }

    public void setCloudLoggedOn(int type, boolean loggedOn) {

        SharedPreferences.Editor ed = prefs.edit();
        // An unknown type puts nothing, and the commit below then writes an empty editor.
        switch (type) {
            case 1:
                ed.putBoolean("dropbox_logon", loggedOn);
                break;
            case 2:
                ed.putBoolean("drive_logon", loggedOn);
                break;
            case 3:
                ed.putBoolean("box_logon", loggedOn);
                break;

            case 4:
                ed.putBoolean("tcloud_logon", loggedOn);
                break;
            case 5:
                ed.putBoolean("naver_logon", loggedOn);
                break;
            case 6:
                ed.putBoolean("ucloud_logon", loggedOn);
                break;

        }

        ed.commit();
    }

    public void setTmpInt32(Context context) {
        SharedPreferences.Editor ed = prefs.edit();
        // Stores the installed version code reported by AppUtils; getTmpInt32 returns -1 until
        // this has run.
        ed.putInt("tmp_tobedelete32", AppUtils.getVersionCode(context));
        ed.commit();
    }

    public void setTmpCounter41(int num) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("tmp_tobedelete41", num);
        ed.commit();
    }

    public int getTmpInt32() {
        return prefs.getInt("tmp_tobedelete32", -1);


    }

    public void setSdRoot(String sdRoot) {

        File sdRootDir = new File(sdRoot);
        String sdRootPath = "";

        try {
            // The canonical form resolves relative parts and symbolic links, so one directory
            // given through different paths is saved identically. If canonicalisation throws, an
            // empty string is stored, which getSdRoot returns the same as never set.
            sdRootPath = sdRootDir.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("choose_sdroot", sdRootPath);

        ed.commit();
    }

    public String getSdRoot() {

        return prefs.getString("choose_sdroot", "");
    }

    public int getWallpaperChoice() {

        // Kept as a string and parsed on every read; the default "1" gives 1, and a non-numeric
        // stored value throws NumberFormatException.
        return Integer.parseInt(prefs.getString("choose_wallpaper", "1"));
    }

    public void setWallpaperChoice(String s) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("choose_wallpaper", s);

        ed.commit();
    }


    public boolean shouldShowNotiIcon() {
        //초기엔 default가 ""(number type이 string으로 저장가능)
        //초기엔 1,2에 모두 보여야 함. 즉 초기에 값이 "2"가 아닐때.. ("1".eq는 보여야 한다.)
        String s = prefs.getString("noti_icon2","");
        // Only the exact value "2" hides the icon; never set, "1" or anything else shows it.
        return !"2".equals(s);
    }
    public void setNotiIconOne() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("noti_icon2", "1");
        ed.commit();
    }
    public void setNotiIconTwo() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("noti_icon2", "2");
        ed.commit();
    }



    public String getOriginLocale() {
        return prefs.getString("origin_locale", "");
    }
    public void saveOriginLocale(Context context) {

        String s0 = context.getResources().getConfiguration().locale.getLanguage();
        {

            SharedPreferences.Editor ed = prefs.edit();
            // Saves the language code of the current resource configuration, such as "en";
            // clearOriginLocale writes "", which getOriginLocale returns just as it does when
            // nothing was saved.
            ed.putString("origin_locale",
                    context.getResources().getConfiguration().locale.getLanguage());
            ed.commit();
        }
    }
    public void clearOriginLocale(Context context) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("origin_locale", "");
        ed.commit();
    }

    public boolean isUpdateRequired() {

        String s = this.getConfigString();
        boolean isRequired = false;

        try {
            // Compares sub-part 0 of field 23 with the version code stored by setVersionCode, not
            // with the installed one: stored 40 and a field "45:..." gives true. A stored -1, a
            // missing field or a non-numeric code gives false.
            int  i1 = Integer.parseInt(s.split(",")[23].split(":")[0]);

            if(this.getVersionCode() != -1 && this.getVersionCode() < i1) {
                isRequired = true;
            }
        } catch (Exception e) {

        }

        return isRequired;
    }

    public boolean isAdAllowed() {
        String s = this.getConfigString();
        boolean isAllowed = true;

        // A device brand equal to "google", in any letter case, allows ads before the config is
        // read.
        if( "google".equalsIgnoreCase(Build.BRAND))
        {
            return true;
        }

        try {
            // Field 51 empty or "Y" allows ads and any other value blocks them; a missing field or
            // an empty config also allows them through the catch.
            if ("".equals(s.split(",")[51]))
                isAllowed = true;
            else if ("Y".equals(s.split(",")[51]))
                isAllowed = true;
            else isAllowed = false;

        } catch (Exception e) {

            isAllowed = true;
        }


        return isAllowed;

    }

    public boolean isMp3AutoEnabled() {
        return prefs.getBoolean("mp3_auto_enable", true);
    }
    
    

    public int getChooseAlbumInterstitialCount(){
        int i = 0;
        try {
            String[] vs = this.getVersionSplitFields();
            // Field 44 is the call-count target for ChooseAlbumGalleryActivity in
            // shouldShowInterstitial; a missing or non-numeric field gives 0, which turns that
            // screen's interstitial off.
            i = Integer.parseInt(vs[44]);
        } catch (Exception e) {

        }

        return i;
    }

    public int getGalleryInterstitialCount(){
        int i = 0;
        try {
            String[] vs = this.getVersionSplitFields();
            // Field 45 is the target for GalleryActivity, with the same fallback of 0.
            i = Integer.parseInt(vs[45]);
        } catch (Exception e) {

        }
        return i;
    }

    public int getWatchDogInterstitialCount(){
        int i = 0;
        try {
            String[] vs = this.getVersionSplitFields();
            // Field 43 is the target for WatchDogActivity, with the same fallback of 0.
            i = Integer.parseInt(vs[43]);
        } catch (Exception e) {

        }
        return i;
    }

    public int getInterstitialRunCount2(String sourceScreen){

        // A separate counter for each screen, keyed by the screen code "1", "2" or "3" that
        // shouldShowInterstitial passes in.
        return prefs.getInt("tmp_tobedelete43_"+sourceScreen, 0);
    }

    public void incrementInterstitialRunCount(String sourceScreen){
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("tmp_tobedelete43_"+sourceScreen, this.getInterstitialRunCount2(sourceScreen) + 1);
        ed.commit();

    }
    public void resetInterstitialRunCount(String sourceScreen){
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("tmp_tobedelete43_"+sourceScreen, 0);
        ed.commit();

    }

    public boolean shouldShowInterstitial(Activity activity){
        //초기 세팅이 안되어있거나 에러인 경우는 보여주지 않음.(0값)....

        int targetCnt = 0;
        String sourceScreen = "";
        // The first matching instanceof check decides both the target and the counter key; an
        // activity of none of these types keeps target 0 and an empty key.
        if(activity instanceof WatchDogActivity){
            targetCnt = this.getWatchDogInterstitialCount();
            sourceScreen = "1";
        }else if(activity instanceof ChooseAlbumGalleryActivity){
            targetCnt = this.getChooseAlbumInterstitialCount();
            sourceScreen = "2";

        }else if(activity instanceof GalleryActivity){
            targetCnt = this.getGalleryInterstitialCount();
            sourceScreen = "3";

        }

        // Counting only happens when a target is set. The call that brings the counter up to the
        // target resets it to 0 and returns true, so with a target of 3 the calls return false,
        // false, true and then start over. Each counted call also writes an error-level log line.
        if(targetCnt != 0){
            this.incrementInterstitialRunCount(sourceScreen);

            Log.e("gallerylock", "=====>getInterstitialRunCount():" + this.getInterstitialRunCount2(sourceScreen));

            if (targetCnt <= this.getInterstitialRunCount2(sourceScreen)) {
                this.resetInterstitialRunCount(sourceScreen);

                Log.e("gallerylock", "=====>getInterstitialRunCount():true:");
                return true;
            }

            Log.e("gallerylock", "=====>getInterstitialRunCount():false");
        }

        //정상여부와 관계없이 false를 리턴.
        return false;
    }
    
}
