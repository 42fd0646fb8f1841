/*
 * Keeps the user's account data, a few app flags and a QR cache file path in the app's default
 * SharedPreferences. saveUserAccount writes each account field through save, which picks the typed
 * put method and commits at once; getUserAccount reads the fields back with fixed defaults. The
 * password and truncated card number go through encrypt before storage and through decrypt when
 * read. Both use a fixed passphrase and the device's ANDROID_ID as salt, so stored values depend
 * on that id. clear removes the account entries and the QR cache file.
 */
package de.gartatra.washapp.android.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import de.gartatra.washapp.android.rest.response.Device;
import de.gartatra.washapp.android.rest.response.UserAccount;

import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class UserSettings {

    /**
     * Keys of entries in the default preferences; clear removes the account keys but leaves
     * KEY_LAST_INTRO_VERSION, KEY_AGB_VERSION and KEY_LAST_SYNC_DATE in place.
     */
    public static final String KEY_LAST_INTRO_VERSION = "lastIntroVersion";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_USER_PASSWORD = "userPassword";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_FIRST_NAME = "firstname";
    public static final String KEY_LAST_NAME = "lastname";
    public static final String KEY_TRUNCATED_CARD_NUMBER = "truncatedCardNr";
    public static final String KEY_CARD_VERSION = "cardVersion";
    public static final String KEY_CITY = "city";
    private static final String KEY_CITY_CODE = "city_code";
    private static final String KEY_COMPANY_NAME = "companyName";
    private static final String KEY_CUSTOMER_TYPE = "customerType";
    private static final String KEY_TELEPHONE = "telephone";
    private static final String KEY_STREET = "street";
    private static final String KEY_LOCAL = "local";
    private static final String KEY_PSEUDO_CARD_NUMBER = "pseudoCardNr";
    private static final String KEY_PAYMENT_TYPE = "paymentType";
    public static final String KEY_AGB_VERSION = "agb_version";
    public static final String KEY_LAST_SYNC_DATE = "lastSyncDate";
    /**
     * File name of the QR cache under the app's cache directory, deleted by clear.
     */
    private static final String QR_CODE_CACHE_NAME = "qrcode";

    private final SharedPreferences mPreferences;
    /**
     * A single editor taken in the constructor serves every write; each save or delete commits it
     * right away, so a change is on storage when the call returns.
     */
    private final SharedPreferences.Editor mEditor;
    private Context mContext;
    private File mQrCacheFile;

    public UserSettings(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mPreferences.edit();
        mContext = context;
        mQrCacheFile = new File(context.getCacheDir(), UserSettings.QR_CODE_CACHE_NAME);
    }

    /**
     * Stores value under key with the put method that matches its runtime type, and null removes
     * the entry. A value of any other type, for example a Double, queues no change, yet the commit
     * still runs. Readers must use the matching getter: getUserAccount reads KEY_USER_ID with
     * getLong and the card version and customer type with getInt, and SharedPreferences throws
     * ClassCastException when the stored type differs.
     */
    @SuppressWarnings({"unchecked", "IfCanBeSwitch"})
    public void save(String key, Object value) {
        //Compare type of value and use corresponding putXXX function.
        if (value instanceof String) {
            mEditor.putString(key, (String) value);
        } else if (value instanceof Long) {
            mEditor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            mEditor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            mEditor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            mEditor.putFloat(key, (Float) value);
        } else if (value == null) {
            // A field that is empty now keeps no old value.
            mEditor.remove(key);
        }
        mEditor.commit();
    }

    public SharedPreferences getPreferences() {
        return mPreferences;
    }

    public void delete(String key) {
        mEditor.remove(key);
        mEditor.commit();
    }

    /**
     * Copies every account field into preferences with one commit per field, so another reader can
     * see old and new fields mixed while this runs. Fields the account returns as null are removed
     * rather than kept from an earlier save.
     */
    public void saveUserAccount(UserAccount userAccount) {
        // Runs first; the password must be non-null because savePassword calls isEmpty on it.
        savePassword(userAccount.getPassword());

        save(KEY_USERNAME, userAccount.getUsername());
        save(KEY_USER_ID, userAccount.getServerId());
        save(KEY_FIRST_NAME, userAccount.getVorname());
        save(KEY_LAST_NAME, userAccount.getNachname());
        // A null card number still encrypts zero bytes, so a non-empty ciphertext is stored and
        // getCreditCard later returns an empty string.
        save(KEY_TRUNCATED_CARD_NUMBER, encrypt(userAccount.getTruncatedCardNumber()));
        save(KEY_CARD_VERSION, userAccount.getCardVersion());
        save(KEY_CITY, userAccount.getOrt());
        save(KEY_LOCAL, userAccount.getLocale());
        save(KEY_CUSTOMER_TYPE, userAccount.getKundenTyp());
        save(KEY_PAYMENT_TYPE, userAccount.getPaymentType());
        save(KEY_STREET, userAccount.getStrasse());
        save(KEY_TELEPHONE, userAccount.getTelefon());
        save(KEY_PSEUDO_CARD_NUMBER, userAccount.getPseudoCardNumber());
        save(KEY_COMPANY_NAME, userAccount.getFirmenname());
        save(KEY_CITY_CODE, userAccount.getPlz());
    }

    /**
     * save the password encrypted, unless it is empty or equals the stored value
     *
     * @param password new password
     */
    private void savePassword(String password) {
        String oldPasswordHash = mPreferences.getString(KEY_USER_PASSWORD, "");
        // An empty password leaves the stored entry as it is, so saving an account without a
        // password keeps the earlier one.
        if (!password.isEmpty() && !oldPasswordHash.equals(password)) {
            save(KEY_USER_PASSWORD, encrypt(password));
        }
    }

    /**
     * Each delete commits on its own, sixteen commits in all, before the QR cache file is removed.
     */
    public void clear() {
        delete(KEY_USERNAME);
        delete(KEY_USER_PASSWORD);
        delete(KEY_USER_ID);
        delete(KEY_FIRST_NAME);
        delete(KEY_LAST_NAME);
        delete(KEY_TRUNCATED_CARD_NUMBER);
        delete(KEY_CARD_VERSION);
        delete(KEY_CITY);
        delete(KEY_CITY_CODE);
        delete(KEY_COMPANY_NAME);
        delete(KEY_CUSTOMER_TYPE);
        delete(KEY_TELEPHONE);
        delete(KEY_STREET);
        delete(KEY_LOCAL);
        delete(KEY_PSEUDO_CARD_NUMBER);
        delete(KEY_PAYMENT_TYPE);

        mQrCacheFile.delete();
    }

    /**
     * Rebuilds an account from stored entries; missing strings become empty, and the id, card
     * version and customer type become -1, which isLoggedIn relies on for the id.
     */
    public UserAccount getUserAccount() {
        UserAccount userAccount = new UserAccount();
        userAccount.setUsername(mPreferences.getString(KEY_USERNAME, ""));
        // The password field gets the stored Base64 ciphertext unchanged; getUserPassword returns
        // the decrypted text.
        userAccount.setPassword(mPreferences.getString(KEY_USER_PASSWORD, ""));
        userAccount.setServerId(mPreferences.getLong(KEY_USER_ID, -1));
        userAccount.setVorname(mPreferences.getString(KEY_FIRST_NAME, ""));
        userAccount.setNachname(mPreferences.getString(KEY_LAST_NAME, ""));
        userAccount.setTruncatedCardNumber(getCreditCard());
        userAccount.setCardVersion(mPreferences.getInt(KEY_CARD_VERSION, -1));
        userAccount.setOrt(mPreferences.getString(KEY_CITY, ""));
        userAccount.setLocale(mPreferences.getString(KEY_LOCAL, ""));
        userAccount.setKundenTyp(mPreferences.getInt(KEY_CUSTOMER_TYPE, -1));
        userAccount.setPaymentType(mPreferences.getString(KEY_PAYMENT_TYPE, ""));
        userAccount.setStrasse(mPreferences.getString(KEY_STREET, ""));
        userAccount.setTelefon(mPreferences.getString(KEY_TELEPHONE, ""));
        userAccount.setPseudoCardNumber(mPreferences.getString(KEY_PSEUDO_CARD_NUMBER, ""));
        userAccount.setFirmenname(mPreferences.getString(KEY_COMPANY_NAME, ""));
        userAccount.setPlz(mPreferences.getString(KEY_CITY_CODE, ""));
        return userAccount;
    }

    /**
     * Encrypts the input string and encodes it as base64
     *
     * @param input the string to be encrypted
     * @return the encrypted and base64 encoded string
     */
    private String encrypt(String input) {
        // Key and parameters are rebuilt on each call from the same passphrase, salt and count
        // that decrypt uses; any mismatch between the two makes stored values unreadable.
        try {

            // A null input encrypts zero bytes, which with PKCS5 padding gives one full 8-byte
            // block.
            byte[] data = input != null ? input.getBytes("UTF8") : new byte[0];

            PBEKeySpec keySpec = new PBEKeySpec("PBE_PASSPHRASE_PLACEHOLDER".toCharArray());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(keySpec);

            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
            // The salt is the UTF-8 bytes of the device's ANDROID_ID with 20 iterations, so the
            // derived key differs per device id.
            PBEParameterSpec parameterSpec = new PBEParameterSpec(
                    Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("UTF8"),
                    20);
            cipher.init(Cipher.ENCRYPT_MODE, key, parameterSpec);

            // encrypt data
            byte[] encrypted = cipher.doFinal(data);
            // NO_WRAP keeps the result on one line. Example: 5 input bytes pad to 8 and give 12
            // Base64 characters; 8 input bytes pad to 16 and give 24.
            return new String(Base64.encode(encrypted, Base64.NO_WRAP), "UTF8");

        } catch (Exception e) {
            // Checked failures from encoding or the cipher reach the caller as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Decode the base64 string and decrypt it
     *
     * @param base64string the input string in base64 with the encrypted content
     * @return the decrypted string
     */
    private String decrypt(String base64string) {
        byte[] data;

        try {
            // DEFAULT decoding also accepts the NO_WRAP output of encrypt.
            data = base64string != null ? Base64.decode(base64string, Base64.DEFAULT) : new byte[0];

            PBEKeySpec pbeKeySpec = new PBEKeySpec("PBE_PASSPHRASE_PLACEHOLDER".toCharArray());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(pbeKeySpec);

            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
            PBEParameterSpec parameterSpec = new PBEParameterSpec(
                    Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("UTF8"),
                    20);
            cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);

            final byte[] bytes = cipher.doFinal(data);

            return new String(bytes, "UTF8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns an empty string when no password is stored, without calling decrypt; otherwise the
     * decrypted text.
     */
    public String getUserPassword() {
        String cryptedPassword = mPreferences.getString(KEY_USER_PASSWORD, "");
        if (cryptedPassword.isEmpty())
            return "";
        else
            return decrypt(cryptedPassword);
    }

    private String getCreditCard() {
        String cryptedCreditCard = mPreferences.getString(KEY_TRUNCATED_CARD_NUMBER, "");
        if (cryptedCreditCard.isEmpty())
            return "";
        else
            return decrypt(cryptedCreditCard);
    }

    public File getQrCacheFile() {
        return mQrCacheFile;
    }

    /**
     * Builds the "username:password" credential string.
     *
     * @return an empty string if either user or password are not set, or the "username:password"
     */
    public String getCredentialString() {
        // Reads and decrypts the password twice per call. Example: stored name "user" and password
        // "secret" give "user:secret"; an empty name or password gives "".
        if (getUsername().isEmpty() || getUserPassword().isEmpty())
            return "";

        return getUsername() + ':' + getUserPassword();
    }

    public String getUsername() {
        return mPreferences.getString(KEY_USERNAME, "");
    }

    public int getLastIntroVersion() {
        return mPreferences.getInt(KEY_LAST_INTRO_VERSION, 0);
    }

    /**
     * Device type is fixed at 0; the locale is the current configuration's language code, such as
     * "de".
     */
    public Device getDeviceInfo() {
        Device device = new Device();

        device.setDeviceType(0);
        device.setLocale(mContext.getResources().getConfiguration().locale.getLanguage());
        return device;
    }

    public PackageInfo getPackageInfo() {
        try {
            // Flags 0 asks for basic package data only; a missing package turns into a
            // RuntimeException.
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * True when a user id is stored and is not -1; after clear or before any save, the default -1
     * makes it false.
     */
    public boolean isLoggedIn() {
        return !(getUserId() == -1);
    }

    private Long getUserId() {
        return mPreferences.getLong(KEY_USER_ID, -1);
    }

    /**
     * Stored as Integer so getAgbVersion's getInt can read it; null removes the entry and the
     * getter then yields 0.
     */
    public void saveAgbVersion(Integer agbVersion) {
        save(KEY_AGB_VERSION, agbVersion);
    }

    public Integer getAgbVersion() {
        return mPreferences.getInt(KEY_AGB_VERSION, 0);
    }
}
