package com.misarel.happyfish.clipimage;

import androidx.core.content.FileProvider;

/**
 * The FileProvider that hands the camera a content URI for the photo file (authority
 * "<package>.provider", paths in xml/provider_paths). Its own name keeps it apart from other
 * FileProviders in the manifest.
 */
public class ClipImageProvider extends FileProvider {
}
