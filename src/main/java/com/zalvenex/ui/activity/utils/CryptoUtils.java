/*
 * Encrypts and decrypts message text and attachment files with AES under one key built from mKey.
 * Each call creates its own AES/ECB/PKCS5Padding Cipher. Messages pass through encryptMsg and
 * decryptMsg as UTF-8 text carried in single-line Base64. Files are mirrored between the plain
 * attachments folder and the source attachments folder. encryptFile writes the encrypted copy, and
 * decryptFile rebuilds a missing plain file from that copy. initSourceAttachments converts a
 * folder of plain files into encrypted copies, while clearAttachmentFolder and
 * deleteEncryptedAttachment remove the plain side and the encrypted side.
 */
package com.zalvenex.ui.activity.utils;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.zalvenex.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    private static final String TAG = CryptoUtils.class.getName();

    // AES key used for messages and attachment files
    private static String mKey = "REPLACE_WITH_32_CHARACTER_AESKEY";

    public static SecretKey generateKey(){
        // The key bytes come from mKey in the platform default charset. AES accepts only 16, 24 or
        // 32 bytes, so any other encoded length makes cipher init throw InvalidKeyException.
        return new SecretKeySpec(mKey.getBytes(), "AES");
    }

    public static String encryptMsg(String encryptMsg)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException,
            InvalidKeyException {

        /* Encrypt the message. */
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // A new Cipher per call means no cipher state is shared between calls or threads.
        cipher.init(Cipher.ENCRYPT_MODE, generateKey());

        Charset charset;

        // StandardCharsets is only available from KITKAT; older releases look up the same UTF-8
        // charset by name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            charset = StandardCharsets.UTF_8;
        } else {
            charset = Charset.forName("UTF-8");
        }

        // PKCS5 padding rounds up to whole 16-byte blocks. A 5-byte message gives 16 bytes of
        // ciphertext, and a 16-byte message gives 32 because a full padding block is added.
        byte[] cipherText = cipher.doFinal(encryptMsg.getBytes(charset));

        // NO_WRAP keeps the text on one line, and decryptMsg decodes with the same flag.
        return Base64.encodeToString(cipherText, Base64.NO_WRAP);
    }

    public static  String decryptMsg(String cipherText) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, generateKey());

        // Input that is not valid Base64 makes decode throw IllegalArgumentException, which is not
        // among the declared exceptions.
        byte[] decodedDataBase64 = Base64.decode(cipherText, Base64.NO_WRAP);

        Charset charset;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            charset = StandardCharsets.UTF_8;
        } else {
            charset = Charset.forName("UTF-8");
        }

        // A different key or altered ciphertext usually shows up here as BadPaddingException from
        // doFinal.
        return new String(cipher.doFinal(decodedDataBase64), charset);
    }

    /**
     * Byte form used by the file methods: the same cipher and key as encryptMsg, with no charset
     * or Base64 step.
     */
    private static byte[] encryptBytes(byte[] pBytesToEncrypt)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        /* Encrypt the message. */
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, generateKey());

        return cipher.doFinal(pBytesToEncrypt);
    }

    private static byte[] decryptBytes(byte[] pBytesToDecrypt)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, generateKey());

        return cipher.doFinal(pBytesToDecrypt);
    }

    /**
     * @param pSourceFilePath Source path to encrypt
     */
    public static void encryptFile(String pSourceFilePath, String pSourceFileName) {

        // Paths outside the attachments folder are ignored without any log.
        if (pSourceFilePath.contains(Config.getAttachmentsDir())) {

            File sourceFile = new File(pSourceFilePath);
            // The encrypted copy keeps the same file name but sits in the source attachments
            // folder.
            File encryptedFile = new File(Config.getAttachmentsSourceDir(), pSourceFileName);

            if (sourceFile.exists()) {
                // mkdirs creates the source folder on first use. If it still cannot be made, the
                // FileOutputStream below fails and the exception is logged.
                encryptedFile.getParentFile().mkdirs();
                try {
                    byte[] sourceBytes = readContentIntoByteArray(sourceFile);

                    // An empty array, from an empty file or a failed read, writes nothing, so any
                    // earlier encrypted copy stays unchanged.
                    if (sourceBytes.length != 0) {
                        byte[] encryptedBytes = encryptBytes(sourceBytes);

                        OutputStream os = new FileOutputStream(encryptedFile);

                        os.write(encryptedBytes);
                        os.flush();
                        os.close();
                    }

                } catch (Exception e) {
                    Log.d(TAG, "Exception file encrypting: " + e.toString());
                }
            }
        }
    }

    /**
     *
     * @param pEncryptedFilePathToDecrypt Source path to decrypt
     */
    public static void decryptFile(String pEncryptedFilePathToDecrypt, String pEncryptedFileName) {
        if (pEncryptedFilePathToDecrypt.contains(Config.getAttachmentsDir())) {

            File originFile = new File(pEncryptedFilePathToDecrypt);
            File encryptedFile = new File(Config.getAttachmentsSourceDir(), pEncryptedFileName);

            // Runs only when the plain file is missing and its encrypted copy exists, so an
            // existing plain file is never overwritten.
            if (!originFile.exists() && encryptedFile.exists()) {
                try {
                    byte[] encryptedBytes = readFileIntoByteArray(encryptedFile);

                    if (encryptedBytes.length != 0) {
                        byte[] decryptedBytes = decryptBytes(encryptedBytes);

                        OutputStream os = new FileOutputStream(originFile);

                        os.write(decryptedBytes);
                        os.flush();
                        os.close();
                    }

                } catch (Exception e) {
                    Log.d(TAG, "Exception file decrypting: " + e.toString());
                }
            }
        }
    }

    private static byte[] readFileIntoByteArray(File file){
        // The buffer is sized from file.length() narrowed to int.
        byte[] bytes = new byte[(int)file.length()];
        try {
            FileInputStream in = new FileInputStream(file);
            in.read(bytes);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing read: an empty result, which the callers skip
            return new byte[0];
        }
        return bytes;
    }

    /**
     *  CALL THIS METHOD ONLY TO GENERATE ALL FILES IN CASE THEY WERE SAVED IN THE OLD WAY
     */
    public static void initSourceAttachments() {
        File dirAttachment = new File(Config.getAttachmentsDir());
        File dirSourceAttach = new File(Config.getAttachmentsSourceDir());

        // Runs only when plain attachments exist and the source folder does not. Once that folder
        // has been created, later calls do nothing.
        if (dirAttachment.exists() && !dirSourceAttach.exists()) {
            // mkdir, not mkdirs, so the source folder's parent must already exist or nothing is
            // migrated.
            if (dirSourceAttach.mkdir()) {
                String[] children = dirAttachment.list();
                if (children != null) {
                    for (String s : children) {

                        Log.d(TAG, "initSourceAttachments. Name is " + s);

                        File sourceFile = new File(dirAttachment.getAbsolutePath() + "/" + s);
                        File encryptedFile = new File(dirSourceAttach.getAbsolutePath() + "/" + s);

                        try {
                            byte[] sourceBytes = readContentIntoByteArray(sourceFile);

                            // Each plain file is deleted only after its encrypted copy is written.
                            // Empty or unreadable files stay where they are.
                            if (sourceBytes.length != 0) {
                                byte[] encryptedBytes = encryptBytes(sourceBytes);

                                OutputStream os = new FileOutputStream(encryptedFile);

                                os.write(encryptedBytes);
                                os.flush();
                                os.close();

                                // Delete previous version
                                sourceFile.delete();
                            }

                        } catch (Exception e) {
                            Log.d(TAG, "Exception initSourceAttachments: " + e.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes every entry directly inside the attachments folder and leaves the encrypted copies,
     * from which decryptFile can rebuild each file on demand.
     */
    public static void clearAttachmentFolder() {
        File dirAttachment = new File(Config.getAttachmentsDir());

        if (dirAttachment.exists()) {
            String[] children = dirAttachment.list();
            if (children != null) {
                for (String s : children) {
                    File myFile = new File(dirAttachment.getAbsolutePath() + "/" + s);

                    myFile.delete();
                }
            }
        }
    }

    public static void deleteEncryptedAttachment(String pAttachementPath, String pFileName) {
        // Unlike the other methods, this compares the whole string with equals, so callers pass
        // the attachments folder itself rather than a file path inside it.
        if (pAttachementPath.equals(Config.getAttachmentsDir())) {
            File encriptedFile = new File(Config.getAttachmentsSourceDir(), pFileName);

            if (encriptedFile.exists()) {
                encriptedFile.delete();
            }
        }
    }

    /**
     * Reads the whole file in one call into a buffer sized from its length, or returns an empty
     * array if opening or reading throws.
     */
    private static byte[] readContentIntoByteArray(File file){
        FileInputStream fileInputStream;

        byte[] bytes = new byte[(int)file.length()];

        try {
            fileInputStream = new FileInputStream(file);

            fileInputStream.read(bytes);

            fileInputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
            // Nothing read: an empty result, so the callers neither encrypt zeros nor delete the file
            return new byte[0];
        }
        return bytes;
    }
}
