/*
 * Loads a configuration profile, checks its RSA signature, decrypts it with AES, parses its JSON
 * and accepts it only if it matches the API key given by the caller and has not yet expired.
 * Profile and signature bytes come from one of two places: the files that saveProfile and
 * saveSignature write into the app's files directory, or raw resources bundled with the app. The
 * downloaded pair is tried first, and the embedded pair is tried only when the downloaded one
 * yields no usable profile. Each public query rereads, reverifies and reparses from storage, so no
 * profile is kept between calls. setApiKey must be called before any query, because with a null
 * apiKey no profile is accepted.
 */
package com.obrorix.empalink;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the Context used to reach files and resources and the API key used to match profiles;
 * every Profile is rebuilt on each call.
 */
public class EmpaConfiguration {
    private final String LOG_TAG = "EmpaConfManager";

    private Context context;
    /**
     * Compared with the header apiKey of each loaded profile; while it is null, getValidProfile
     * returns null for both sources.
     */
    private String apiKey;

    /**
     * Chooses where readProfile and readSignature look: files named "profile" and "signature"
     * under getFilesDir() for DOWNLOADED, or raw resources with the same names for EMBEDDED.
     */
    private enum ProfileSource {
        DOWNLOADED,
        EMBEDDED
    }

    /**
     * Parsed content of a decrypted profile. A Profile built from empty or unparsable text has
     * null strings and dates, a sessionLength of zero and an empty deviceIds set, and
     * getValidProfile rejects it because its apiKey is null.
     */
    static class Profile {
        String apiKey;
        String status;
        Date created;
        Date expires;
        long sessionLength;
        HashSet<String> deviceIds = new HashSet<>();

        /**
         * Compares all six fields and treats two nulls as equal; hashCode uses the same fields, so
         * equal profiles always hash alike.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Profile empaConf = (Profile) o;

            if (sessionLength != empaConf.sessionLength) return false;
            if (!deviceIds.equals(empaConf.deviceIds)) return false;
            if (apiKey != null ? !apiKey.equals(empaConf.apiKey) : empaConf.apiKey != null) return false;
            if (created != null ? !created.equals(empaConf.created) : empaConf.created != null) return false;
            if (expires != null ? !expires.equals(empaConf.expires) : empaConf.expires != null) return false;
            if (status != null ? !status.equals(empaConf.status) : empaConf.status != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = apiKey != null ? apiKey.hashCode() : 0;
            result = 31 * result + (status != null ? status.hashCode() : 0);
            result = 31 * result + (created != null ? created.hashCode() : 0);
            result = 31 * result + (expires != null ? expires.hashCode() : 0);
            // Folds the 64-bit value into an int by XORing its high and low halves, the same
            // result as Long.hashCode.
            result = 31 * result + (int) (sessionLength ^ (sessionLength >>> 32));
            result = 31 * result + deviceIds.hashCode();
            return result;
        }
    }


    public EmpaConfiguration(Context context) {
        this.context = context;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Turns the Base64 X.509 key block into an RSA public key for loadProfile's signature check.
     * If the RSA factory is unavailable or the spec is rejected, it prints the stack trace and
     * returns null.
     */
    private PublicKey loadPublicKey() {
        String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA+PnxREL2bQ/yOVTMWrJfABA0W2XbVmW7knfWCsgNpiJw+bdifDeL+9KVy49xCl5VeIBV75wIg4Dl3tm5Zx20bgPPJTJ2gAbXHeLvfGDzRWUBFcfcZogrzQuT0NCxKnZjB65/SDX31tnoJ1Q6vp+jkmrp5ZHJwECIG3aDRQgdzl4jm0gWPL4xIbBUetNudRbxAmpA5wRdVSyPUofDqhAsMzxW94/9RXAc1pBUpx3WbhNL/2iZKWNcDWM9rrqAtqXbEeNdCPpmdf1/LpIP0+Fv8INb7gnCg+rDir1ubk/d9g3Uhb9NLxuikRrhNkWKNAnRa+VP82X7rOc1aiBG40ZN2wIDAQAB";
        byte[] unbased = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(unbased);
        PublicKey pubKey = null;
        KeyFactory kf;
        try {
            kf = KeyFactory.getInstance("RSA");
            pubKey = kf.generatePublic(pubKeySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return pubKey;
    }

    /**
     * Overwrites the "profile" file with the given bytes, which must be the encrypted form that
     * loadProfile decrypts. Nothing is checked here; verification happens only when the file is
     * read. Failures are only printed.
     */
    public void saveProfile(byte[] empaconf) {
        File empaconfFile = new File(context.getFilesDir(), "profile");
        FileOutputStream fos;

        try {
            fos = new FileOutputStream(empaconfFile);
            fos.write(empaconf);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the "signature" file. It must hold the SHA256withRSA signature over exactly the
     * bytes passed to saveProfile, because loadProfile verifies one against the other.
     */
    public void saveSignature(byte[] signature) {
        File signatureFile = new File(context.getFilesDir(), "signature");
        FileOutputStream fos;

        try {
            fos = new FileOutputStream(signatureFile);
            fos.write(signature);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isProfileAvailable(ProfileSource type) {
        boolean result = false;

        switch (type) {
            case DOWNLOADED:
                File empaconf = new File(context.getFilesDir(), "profile");
                result = empaconf.exists();
                break;

            case EMBEDDED:
                // getIdentifier returns 0 when no such resource exists, so any nonzero id means
                // the embedded file is present.
                int empaconfId = context.getResources().getIdentifier("raw/profile", "raw", context.getPackageName());
                result = empaconfId != 0;
                break;
        }

        return result;
    }

    private boolean isSignatureAvailable(ProfileSource type) {
        boolean result = false;

        switch (type) {
            case DOWNLOADED:
                File signature = new File(context.getFilesDir(), "signature");
                result = signature.exists();
                break;

            case EMBEDDED:
                int signatureId = context.getResources().getIdentifier("raw/signature", "raw", context.getPackageName());
                result = signatureId != 0;
                break;
        }

        return result;
    }

    /**
     * Returns null when the source has no profile or it cannot be opened; the caller then treats
     * the profile as missing.
     */
    private byte[] readProfile(ProfileSource type) {
        byte[] empaConfBytes = null;
        DataInputStream empaconfDis;
        InputStream empaconfIs = null;

        if (type == ProfileSource.DOWNLOADED) {
            if (isProfileAvailable(ProfileSource.DOWNLOADED)) {
                try {
                    empaconfIs = new FileInputStream(new File(context.getFilesDir(), "profile"));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (type == ProfileSource.EMBEDDED) {
            if (isProfileAvailable(ProfileSource.EMBEDDED)) {
                try {
                    empaconfIs = context.getResources().openRawResource(
                            context.getResources().getIdentifier("raw/profile", "raw", context.getPackageName()));
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // Read the full EmpaConf file
        if (empaconfIs != null) {
            try {
                empaconfDis = new DataInputStream(empaconfIs);
                // The buffer size comes from available(), so the bytes read are as many as the
                // stream reports as available when it is opened.
                empaConfBytes = new byte[empaconfDis.available()];
                empaconfDis.readFully(empaConfBytes);
                empaconfDis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return empaConfBytes;
    }

    /**
     * Same as readProfile but for the signature, with null meaning there is no signature to check.
     */
    private byte[] readSignature(ProfileSource type) {
        byte[] signature = null;
        DataInputStream empaconfSigDis;
        InputStream empaconfSigIs = null;

        if (type == ProfileSource.DOWNLOADED) {
            if (isSignatureAvailable(ProfileSource.DOWNLOADED)) {
                try {
                    empaconfSigIs = new FileInputStream(new File(context.getFilesDir(), "signature"));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (type == ProfileSource.EMBEDDED) {
            if (isSignatureAvailable(ProfileSource.EMBEDDED)) {
                try {
                    empaconfSigIs = context.getResources().openRawResource(
                            context.getResources().getIdentifier("raw/signature", "raw", context.getPackageName()));
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // Read the signature file
        if (empaconfSigIs != null) {
            try {
                empaconfSigDis = new DataInputStream(empaconfSigIs);
                signature = new byte[empaconfSigDis.available()];
                empaconfSigDis.readFully(signature);
                empaconfSigDis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return signature;
    }

    /**
     * Returns null unless both the profile and its signature are read and the signature verifies.
     * The check runs over the encrypted bytes, so the signature covers the ciphertext and not the
     * plain JSON.
     */
    private Profile loadProfile(ProfileSource type) {
        Profile profile = null;
        boolean verifies = false;

        byte[] empaconf = readProfile(type);
        byte[] empasign = readSignature(type);

        // Got profile
        if (empaconf != null && empasign != null) {
            // Verify file integrity
            Signature sig;

            try {
                sig = Signature.getInstance("SHA256withRSA");
                sig.initVerify(loadPublicKey());
                sig.update(empaconf);
                // Any exception leaves verifies false, which skips decryption and returns null.
                verifies = sig.verify(empasign);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (SignatureException e) {
                e.printStackTrace();
            }
        }

        // Integrity verified correctly: proceed reading data
        if (verifies) {
            String empaconf_plain = null;
            Key key;

            try {
                // If any cipher step throws, empaconf_plain stays null and parseProfile returns an
                // empty Profile instead of null, which getValidProfile then rejects on apiKey.
                key = new SecretKeySpec("AES_KEY_PLACEHOLDER_000000000000".getBytes(), "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE,
                        key,
                        new IvParameterSpec("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".getBytes()));

                // update returns the part decrypted so far and doFinal the rest, with the PKCS7
                // padding removed; both parts are joined in order into plainText.
                byte[] beginning = cipher.update(empaconf);
                byte[] end = cipher.doFinal();
                byte[] plainText = new byte[beginning.length + end.length];
                System.arraycopy(beginning, 0, plainText, 0, beginning.length);
                System.arraycopy(end, 0, plainText, beginning.length, end.length);

                // Decodes with the platform default charset, which is UTF-8 on Android.
                empaconf_plain = new String(plainText);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }

            profile = parseProfile(empaconf_plain);
        }

        return profile;
    }

    /**
     * Expects
     * {"header":{"apiKey","status","created","expires"},"configuration":{"devices":[...],"behavior":{"sessionLength":n}}}.
     * A missing key or wrong type throws JSONException and a bad date throws ParseException; both
     * of these, and null or empty input, give an empty Profile. It has package access, so it can
     * be called on plain JSON without going through loadProfile.
     */
    Profile parseProfile(String empaconf_plain) {
        try {
            Profile profile = new Profile();

            if (TextUtils.isEmpty(empaconf_plain)) {
                return profile;
            }

            JSONObject jelement = new JSONObject(empaconf_plain);

            // Parse header
            JSONObject headerObj = jelement.getJSONObject("header");
            profile.apiKey = headerObj.getString("apiKey");
            profile.status = headerObj.getString("status");

            String createdString = headerObj.getString("created");
            String expiresString = headerObj.getString("expires");
            // Both dates are read as "yyyy-MM-dd HH:mm" in UTC, not in the device's zone, so the
            // same text gives the same instant on every device.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            profile.created = df.parse(createdString);
            profile.expires = df.parse(expiresString);

            // Parse configuration
            JSONObject configurationObj = jelement.getJSONObject("configuration");
            // Device IDs
            JSONArray devicesJArray = configurationObj.getJSONArray("devices");
            for (int i = 0; i < devicesJArray.length(); ++i) {
                // Lowercased so that lookups made with lowercase ids match; for example "AB12" is
                // stored as "ab12".
                String allowedDeviceId = devicesJArray.getString(i).toLowerCase();
                profile.deviceIds.add(allowedDeviceId);
            }
            // Behavior
            JSONObject behaviorObj = configurationObj.getJSONObject("behavior");
            profile.sessionLength = behaviorObj.getLong("sessionLength");

            return profile;
        } catch (JSONException e) {
            e.printStackTrace();
            return new Profile();
        } catch (ParseException e) {
            e.printStackTrace();
            return new Profile();
        }
    }

    /**
     * Returns the profile only if its apiKey matches, its status is "valid" and the current time
     * is before expires. A key mismatch or an expired profile returns null, so the caller goes on
     * to the next source. A matching key with any other status throws, and callers treat that as
     * no profile at all: for example, a downloaded profile with the right key and status "revoked"
     * makes hasValidProfile false even when the embedded one would pass.
     */
    private Profile getValidProfile(ProfileSource type) throws ConfigurationProfileException {
        Profile profile = loadProfile(type);

        if (profile != null && apiKey != null && apiKey.equals(profile.apiKey)) {
            if (!"valid".equals(profile.status))
                throw new ConfigurationProfileException("Profile status not valid");

            // Getting here means the apiKey matched, which an empty Profile cannot do, so parsing
            // finished and expires is set.
            if (new Date().before(profile.expires))
                return profile;
        }

        return null;
    }

    private boolean isProfileValid(ProfileSource type) throws ConfigurationProfileException {
        Profile profile = getValidProfile(type);

        return profile != null;
    }

    /**
     * Tries the downloaded source first; the embedded source is consulted only when the downloaded
     * one returns null without throwing.
     */
    public boolean hasValidProfile() {
        try {
            if (isProfileValid(ProfileSource.DOWNLOADED))
                return true;

            if (isProfileValid(ProfileSource.EMBEDDED))
                return true;
        } catch (ConfigurationProfileException e) {
            return false;
        }

        return false;
    }

    public Profile getProfile() {
        Profile profile = null;

        try {
            // Assigns and tests in one step: a null from the downloaded source moves on to the
            // embedded one.
            if ((profile = getValidProfile(ProfileSource.DOWNLOADED)) == null) {
                profile = getValidProfile(ProfileSource.EMBEDDED);
            }
        } catch (ConfigurationProfileException e) {
            profile = null;
        }

        return profile;
    }

    /**
     * Returns the set from a freshly built profile, or null when there is no valid profile;
     * changes to it do not affect later calls.
     */
    public HashSet<String> getDeviceIds() {
        final Profile profile = getProfile();

        if (profile != null) {
            return profile.deviceIds;
        }

        return null;
    }

    /**
     * Returns 0 when there is no valid profile, which a caller cannot tell apart from a profile
     * whose sessionLength is 0.
     */
    public long getSessionLength() {
        Profile profile = getProfile();

        if (profile != null) {
            return profile.sessionLength;
        }

        return 0;
    }
}
