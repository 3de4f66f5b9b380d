package com.taldaro.downloader;

import android.content.Context;

import com.taldaro.StoragePaths;
import com.taldaro.common.io.FileNames;
import com.taldaro.common.io.PathUtils;
import com.taldaro.database.DownloadItem;
import com.taldaro.download.DownloadUtils;
import com.taldaro.util.crypto.PresignedUrlSigner;

public class DownloadFiles {

    /**
     * Order matters: CloudFront and "cn-north-" URLs are matched before the general S3 check.
     */
    public static String resolveUrl(Context context, String url) {

        String resolvedUrl;

        if (url.contains(".cloudfront.net") || url.contains("cn-north-")) {
            resolvedUrl = PresignedUrlSigner.fetchSignedUrl(context, url);
        } else if (PresignedUrlSigner.isS3Url(url)) {
            resolvedUrl = PresignedUrlSigner.getPresignedUrl(context, url);
        } else if (url.startsWith("game://")) {
            // "game://" locations are resolved by DownloadUtils
            resolvedUrl = DownloadUtils.resolveSignedUrl(context, url);
        } else {
            //Other urls get normalized
            resolvedUrl = FileNames.normalizeUrl(url);
        }

        return resolvedUrl;
    }

    /**
     * Unpacks the item's main archive into its book directory.
     *
     * @param ctx - Application context
     * @param no  - Download item
     */
    public static boolean unpackDownload(Context ctx, DownloadItem no) {

        String baseStorageDir = StoragePaths.getBaseDir(no.storage);
        // The base dir and book id are joined directly, as in DownloadTask.downloadQueue, so both
        // name the same directory.
        String unzipFilename = baseStorageDir + no.bookId;

        // The main archive is read from the book directory and extracted into that directory.
        String input = unzipFilename + "/" + PathUtils.getFileName(no.xml);

        // create a zip extractor
        ZipExtractor extractor = new ZipExtractor(ctx, input, unzipFilename, 1);
        return extractor.unzip();
    }

    public static boolean extractArchive(Context ctx, DownloadItem item, String file) {

        String baseStorageDir = StoragePaths.getBaseDir(item.storage);
        String srcPath = baseStorageDir + item.bookId;
        String zipInput = srcPath + "/" + PathUtils.getFileName(file);
        // Output goes to a sibling directory named after the archive without its extension: if
        // getFileName gives "media.zip", the output is "<book dir>/media".
        String zipOut = srcPath + "/" + PathUtils.removeExtension(PathUtils.getFileName(file));

        // create a zip extractor
        ZipExtractor extractor = new ZipExtractor(ctx, zipInput, zipOut, 2);
        return extractor.unzip();
    }
}
