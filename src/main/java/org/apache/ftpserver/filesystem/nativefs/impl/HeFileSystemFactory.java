/*
 * Gives each FTP user a view in which every path is virtual, absolute and normalized. The factory
 * collects virtual directory mappings. createFileSystemView makes sure the home folder exists,
 * then gives each view its own copy of the mappings and its own working directory. Inside a view,
 * resolve turns any client path into a clean virtual path, and physical maps that path to a File
 * under a virtual directory or under the home.
 */
package org.apache.ftpserver.filesystem.nativefs.impl;

import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Native file system of the debug FTP server, with virtual directories: a virtual path such as
 * "/storage" is served from the given physical folder, everything else from the user's home.
 * It sits in this package to build NativeFtpFile through its protected constructor.
 */
public class HeFileSystemFactory implements FileSystemFactory {
    private final Map<String, String> virtualDirs = new LinkedHashMap<>();

    public void addVirtualDirectory(String name, String path) {
        // The key is normalized, so "storage", "/storage/" and "a/../storage" all name "/storage".
        // Adding the same name again replaces its path.
        virtualDirs.put(HeFileSystemView.resolve("/", name), path);
    }

    @Override
    public FileSystemView createFileSystemView(User user) throws FtpException {
        File home = new File(user.getHomeDirectory());
        if (!home.exists() && !home.mkdirs()) {
            throw new FtpException("Cannot create user home: " + home);
        }
        // Because the map is copied, directories added later reach only views created afterwards.
        return new HeFileSystemView(user, home, new LinkedHashMap<>(virtualDirs));
    }

    static class HeFileSystemView implements FileSystemView {
        private final User user;
        private final File home;
        private final Map<String, String> virtualDirs;
        /**
         * Always an absolute, normalized virtual path, because it is only ever set from resolve.
         */
        private String currDir = "/";

        HeFileSystemView(User user, File home, Map<String, String> virtualDirs) {
            this.user = user;
            this.home = home;
            this.virtualDirs = virtualDirs;
        }

        /** Absolute virtual path of name, taken from dir when relative; ".." stops at "/". */
        static String resolve(String dir, String name) {
            String path = name == null ? "" : name.replace('\\', '/');
            StringBuilder out = new StringBuilder();
            // Splitting on "/" yields empty and "." parts, which are skipped. Example:
            // resolve("/a/b", "../c") walks a, b, "..", c and returns "/a/c".
            for (String part : ((path.startsWith("/") ? "" : dir) + "/" + path).split("/")) {
                if (part.isEmpty() || part.equals(".")) {
                    continue;
                }
                if (part.equals("..")) {
                    int cut = out.lastIndexOf("/");
                    // At the root lastIndexOf returns -1, so ".." leaves the path empty and the
                    // method returns "/"; resolve("/", "../..") gives "/".
                    out.setLength(cut < 0 ? 0 : cut);
                } else {
                    out.append('/').append(part);
                }
            }
            return out.length() == 0 ? "/" : out.toString();
        }

        /** The physical file of an absolute virtual path; the longest matching virtual dir wins. */
        private File physical(String path) {
            String best = null;
            for (String dir : virtualDirs.keySet()) {
                // The "/" suffix test keeps "/storage2" from matching a virtual dir named
                // "/storage".
                if ((path.equals(dir) || path.startsWith(dir + "/"))
                        && (best == null || dir.length() > best.length())) {
                    best = dir;
                }
            }
            if (best == null) {
                return new File(home, path);
            }
            // Example: "/storage/x.txt", with "/storage" mapped to folder P, becomes P + "/x.txt".
            return new File(virtualDirs.get(best) + path.substring(best.length()));
        }

        @Override
        public FtpFile getHomeDirectory() {
            return getFile("/");
        }

        @Override
        public FtpFile getWorkingDirectory() {
            return getFile(currDir);
        }

        @Override
        public boolean changeWorkingDirectory(String dir) {
            String path = resolve(currDir, dir);
            // A failed change leaves currDir as it was.
            if (!physical(path).isDirectory()) {
                return false;
            }
            currDir = path;
            return true;
        }

        @Override
        public FtpFile getFile(String file) {
            String path = resolve(currDir, file);
            return new NativeFtpFile(path, physical(path), user);
        }

        @Override
        public boolean isRandomAccessible() {
            return true;
        }

        @Override
        public void dispose() {
        }
    }
}
