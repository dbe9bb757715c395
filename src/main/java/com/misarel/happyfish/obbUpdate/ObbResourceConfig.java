/*
 * Maps an XML resource manifest with the Simple XML framework. The root "resources" element
 * carries totalSize and md5 attributes and a "files" list of "file" entries with name, path and
 * size. parse opens the manifest from the APK assets and reads it with a Persister. Because
 * AssetManager paths are relative to the assets folder, a leading "assets/" is removed from the
 * path first. FileConfigEntry offers copy and comparison helpers for entries.
 */
package com.misarel.happyfish.obbUpdate;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

/**
 * Sets the order of the root's attributes when the object is written back to XML.
 */
@Order(attributes = { "totalSize", "md5" })
@Root(name = "resources")
public class ObbResourceConfig {

	private static String TAG = "ObbResourceConfig";

	@Attribute(name = "totalSize")
	private long totalSize;

	@Attribute(name = "md5")
	private String md5;

	public static class FileConfigEntry {
		@Attribute(name = "name")
		private String name;

		@Attribute(name = "path")
		private String path;

		@Attribute(name = "size")
		private int size;

        /**
         * Has no annotation, so the Persister leaves it null; only copyFrom sets it.
         */
        private String relativePath;

		public String getName() {
			return name;
		}

		public String getPath() {
			return path;
		}

		public int getSize() {
			return size;
		}

        public String getRelativePath() {
            return relativePath;
        }

        /**
         * Copies field by field; the String references are shared.
         */
        public void copyFrom(FileConfigEntry that){
            this.name = that.name;
            this.path = that.path;
            this.size = that.size;
            this.relativePath = that.relativePath;
        }

        // whether this entry is same with that
        public boolean isSameWith(FileConfigEntry that){
            // this.name and this.path must be non-null here. relativePath is compared with
            // Objects.equals, so two nulls count as equal.
            return this.name.equals(that.name) && this.path.equals(that.path)
                    && Objects.equals(this.relativePath, that.relativePath)
                    && this.size == that.size;
        }
	}

	@ElementList(name = "files", entry = "file", type = FileConfigEntry.class)
	private List<FileConfigEntry> resourceEntries;

	public long getTotalSize() {
		return totalSize;
	}

	public String getMd5() {
		return md5;
	}

	// Number of "file" entries read from the "files" list.
	public long getFilesCount() {
		return resourceEntries.size();
	}

	private static String getAssetsRelativePath(String srcRelativePath) {
		// For example, "assets/obb/config.xml" becomes "obb/config.xml"; any other path is
		// returned unchanged.
		if (srcRelativePath.startsWith("assets/")) {
			return srcRelativePath.substring("assets/".length());
		}
		return srcRelativePath;
	}

	public static ObbResourceConfig parse(Context context, String filePath)
			throws Exception {
		long t0 = System.currentTimeMillis();
		Persister serializer = new Persister();
		AssetManager am = context.getAssets();
		String assetsPath = getAssetsRelativePath(filePath);
		InputStream inputStream = null;
		ObbResourceConfig config = null;
		try {
			// A missing asset makes open throw an IOException, which reaches the caller.
			inputStream = am.open(assetsPath);
			if (inputStream != null) {
				// A malformed manifest makes read throw, which also reaches the caller after the
				// stream is closed.
				config = serializer.read(ObbResourceConfig.class, inputStream);
			}
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Timing is logged only when parsing succeeds, because an exception leaves before this
		// line.
		Log.d(TAG, "parse, cost:" + (System.currentTimeMillis() - t0) + "ms");
		return config;
	}

	public List<FileConfigEntry> getResourceEntries() {
		return resourceEntries;
	}
}
