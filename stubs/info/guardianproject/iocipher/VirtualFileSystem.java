/*
 * Stand-in for IOCipher's VirtualFileSystem (info.guardianproject.iocipher), written for this
 * project from its callers. The container is one file on disk: a random salt and IV followed by
 * the AES-GCM encryption, under a key derived from the password by PBKDF2, of every folder and
 * file in it. Each change is written back to the file at once.
 */
package info.guardianproject.iocipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class VirtualFileSystem {
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final VirtualFileSystem instance = new VirtualFileSystem();

    private String containerPath;
    private SecretKey key;
    private byte[] salt;
    /** Path to contents; a folder maps to null. */
    private Map<String, byte[]> entries;

    public static VirtualFileSystem get() {
        return instance;
    }

    public synchronized void setContainerPath(String path) {
        containerPath = path;
    }

    public synchronized String getContainerPath() {
        return containerPath;
    }

    public synchronized boolean isMounted() {
        return entries != null;
    }

    /**
     * Opens the container, or creates it empty when its file does not exist. A container that
     * can't be written or read is left unmounted.
     */
    public synchronized void mount(String password) {
        if (isMounted())
            throw new IllegalStateException("already mounted: " + containerPath);
        try {
            java.io.File file = new java.io.File(containerPath);
            if (!file.exists()) {
                salt = new byte[SALT_LENGTH];
                new SecureRandom().nextBytes(salt);
                key = deriveKey(password, salt);
                entries = new TreeMap<>();
                entries.put("/", null);
                save();
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            salt = Arrays.copyOf(data, SALT_LENGTH);
            key = deriveKey(password, salt);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, SALT_LENGTH, IV_LENGTH));
            byte[] plain;
            try {
                plain = cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException("Could not mount " + containerPath + ": bad password given?");
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            Map<String, byte[]> read = new TreeMap<>();
            for (int count = in.readInt(); count > 0; count--) {
                String path = in.readUTF();
                byte[] contents = null;
                if (in.readBoolean()) {
                    contents = new byte[in.readInt()];
                    in.readFully(contents);
                }
                read.put(path, contents);
            }
            entries = read;
        } catch (IOException | GeneralSecurityException e) {
            entries = null;
        }
    }

    public synchronized void unmount() {
        entries = null;
        key = null;
    }

    private static SecretKey deriveKey(String password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 20000, 256);
        byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(raw, "AES");
    }

    /**
     * Rewrites the whole container with a fresh random IV after every change. The real IOCipher
     * instead keeps its container as an SQLCipher database, so a file written by this stub cannot
     * be opened by IOCipher, and the reverse holds too.
     */
    private void save() throws IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(plain);
        out.writeInt(entries.size());
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeBoolean(entry.getValue() != null);
            if (entry.getValue() != null) {
                out.writeInt(entry.getValue().length);
                out.write(entry.getValue());
            }
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            ByteArrayOutputStream container = new ByteArrayOutputStream();
            container.write(salt);
            container.write(iv);
            container.write(cipher.doFinal(plain.toByteArray()));
            Files.write(Paths.get(containerPath), container.toByteArray());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void checkMounted() throws IOException {
        if (!isMounted())
            throw new IOException("no container mounted");
    }

    static String normalize(String path) {
        String p = path.replaceAll("/+", "/");
        return (p.length() > 1 && p.endsWith("/")) ? p.substring(0, p.length() - 1) : p;
    }

    private static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    synchronized boolean exists(String path) {
        return isMounted() && entries.containsKey(normalize(path));
    }

    synchronized boolean isDirectory(String path) {
        return exists(path) && entries.get(normalize(path)) == null;
    }

    synchronized byte[] read(String path) throws IOException {
        checkMounted();
        byte[] contents = entries.get(normalize(path));
        if (contents == null)
            throw new java.io.FileNotFoundException(path);
        return contents;
    }

    /** Writes a file, creating the folders above it. */
    synchronized void write(String path, byte[] contents) throws IOException {
        checkMounted();
        String p = normalize(path);
        if (isDirectory(p))
            throw new IOException("is a folder: " + path);
        addFolders(parentOf(p));
        entries.put(p, contents);
        save();
    }

    synchronized boolean mkdirs(String path) {
        String p = normalize(path);
        if (!isMounted() || entries.containsKey(p))
            return false;
        addFolders(p);
        return trySave();
    }

    /** Adds the folder and the folders above it that are missing. */
    private void addFolders(String dir) {
        for (; !entries.containsKey(dir); dir = parentOf(dir))
            entries.put(dir, null);
    }

    /** Deletes a file, or a folder that is empty. */
    synchronized boolean delete(String path) {
        String p = normalize(path);
        if (!exists(p) || p.equals("/") || !list(p).isEmpty())
            return false;
        entries.remove(p);
        return trySave();
    }

    private boolean trySave() {
        try {
            save();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The paths of the entries directly inside a folder. */
    synchronized List<String> list(String path) {
        String dir = normalize(path);
        String prefix = dir.equals("/") ? "/" : dir + "/";
        List<String> children = new ArrayList<>();
        if (isDirectory(dir))
            for (String p : entries.keySet())
                if (p.length() > prefix.length() && p.startsWith(prefix) && p.indexOf('/', prefix.length()) < 0)
                    children.add(p);
        return children;
    }
}
