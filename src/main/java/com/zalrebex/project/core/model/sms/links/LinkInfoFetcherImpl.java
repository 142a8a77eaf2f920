/*
 * Fetches a link preview on a background thread: the page title, its meta description and a
 * preview image, which is scaled into a square JPEG under the link image directory.
 * FetchWebsiteDataFunction does the network work, decodeSampledBitmap shrinks the downloaded image
 * while decoding it, and getCorrectBaseUrl helps turn a root-relative image path into an absolute
 * one. The MessageLink passed in is changed in place, written back to storage when a stored row
 * for its URI exists, and then handed with the bitmap to the callback on the main thread. The
 * single instance is built in a static initializer when the class loads.
 */
package com.zalrebex.project.core.model.sms.links;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.model.sms.links.enums.MessageLinkStatus;
import com.zalrebex.project.core.model.sms.links.interfaces.FetchURICallback;
import com.zalrebex.project.core.model.sms.links.interfaces.ILinkInfoFetcher;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class LinkInfoFetcherImpl implements ILinkInfoFetcher {
    /**
     * Set by the static initializer, so getInstance returns it once the class is loaded.
     */
    private static LinkInfoFetcherImpl mInstance;

    private LinkInfoFetcherImpl() {
    }

    public static LinkInfoFetcherImpl getInstance() {
        return mInstance;
    }

    /**
     * Returns at once; each call starts its own thread. Only a link whose status is
     * NEED_TO_GET_INFO is fetched; any other status goes straight to the storage update and the
     * callback, which then gets a null bitmap. The callback is posted to the main looper after the
     * link has been updated.
     */
    @Override
    public void FetchWebsiteDataFunction(final MessageLink _messageLink, final int imageSize, final FetchURICallback _fetchURICallback) {
        Thread thread;
        thread = new Thread(new Runnable() {
            public void run() {
                String str_title = null;
                String str_description = null;
                Bitmap bitmap = null;
                switch (_messageLink.getURIStatus()) {
                    case NEED_TO_GET_INFO:
                        // When offline the status is set back to NEED_TO_GET_INFO and title and
                        // description are overwritten with null, so a later call can try again.
                        if (ZangiEngine.getInstance().getSignallingService().isOnline()) {
                            try {
                                // An IOException here or anywhere later in this block leaves the
                                // status unchanged, and title and description get whatever was
                                // read before the failure.
                                Document doc = Jsoup.connect(_messageLink.getUri()).userAgent(UserAgent).get();
                                str_title = doc.title();
                                str_description = doc.select("meta[name=description]").attr("content");
                                URL url;
                                InputStream input;
                                String image = null;
                                // Image lookup order: og:image as a property attribute, then as a
                                // name attribute, then a second load of the page whose first img
                                // src is used only if it contains "logo".
                                Elements candidates = doc.select("meta[property=og:image]");
                                if (candidates != null && candidates.size() > 0) {
                                    String src = candidates.first().attr("content");
                                    image = src;
                                } else {
                                    Elements candidateslogo = doc.select("meta[name=og:image]");
                                    if (candidateslogo != null && candidateslogo.size() > 0) {
                                        String src = candidateslogo.first().attr("content");
                                        image = src;
                                    } else {
                                        String tagName = "src";
                                        String src = Jsoup.connect(_messageLink.getUri()).get().select("img").attr(tagName);
                                        if(!TextUtils.isEmpty(src) && src.contains("logo")){
                                            image  = src;
                                        }
                                    }
                                }
                                // Having no image candidate still counts as ready, with title and
                                // description but no stored picture.
                                if (image == null) {
                                    _messageLink.setURIStatus(MessageLinkStatus.WEB_INFO_IS_READY);
                                } else {
                                    if (image.startsWith("/")) {
                                        URL pageUrl = new URL(_messageLink.getUri());
                                        image = getCorrectBaseUrl((pageUrl.getProtocol() + "://" + pageUrl.getAuthority()).toLowerCase(), doc.baseUri()) + image;
                                    }

                                    image = image.replace("maxresdefault.jpg", "default.jpg");
                                    url = new URL(image);
                                    Bitmap bmp = null;
                                    // Only http and https images are downloaded; a download or
                                    // decode failure is logged and swallowed here, so the link is
                                    // still marked ready below, just without an image file.
                                    if ("http".equalsIgnoreCase(url.getProtocol()) || "https".equalsIgnoreCase(url.getProtocol())) {
                                        try {
                                            input = url.openConnection().getInputStream();
                                            bmp = decodeSampledBitmap(input, imageSize);
                                        } catch (Exception e) {
                                            Log.d(TAG, "image IOException  = " + e.toString());
                                        }
                                    }
                                    if (bmp != null) {
                                        Boolean square = false;
                                        if (bmp.getWidth() == bmp.getHeight()) {
                                            square = true;
                                        }
                                        // Scale factor that makes the longer side equal imageSize:
                                        // with imageSize 200 and a 400x100 image, coeff is 0.5,
                                        // the scaled copy is 200x50 and it is drawn at x 0, y 75
                                        // to center it. An image smaller than imageSize gets a
                                        // coeff above 1 and is enlarged.
                                        float coeff = (float) imageSize / (float) Math.max(bmp.getWidth(), bmp.getHeight());

                                        // Fit the image into a square canvas, filled with its corner color when not square
                                        bitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(bitmap);
                                        canvas.drawColor(Color.WHITE);
                                        if (!square) {
                                            int color = bmp.getPixel(0, 0);
                                            canvas.drawColor(color);
                                        }

                                        // Filtering is off, so scaling picks nearest pixels; the
                                        // scaled sizes are truncated to int.
                                        Bitmap process = Bitmap.createScaledBitmap(bmp, (int) ((float) bmp.getWidth() * coeff), (int) ((float) bmp.getHeight() * coeff), false);
                                        int posy = (bitmap.getHeight() - process.getHeight()) / 2;
                                        int posx = (bitmap.getWidth() - process.getWidth()) / 2;
                                        canvas.drawBitmap(process, posx, posy, null);


                                        // The saved file is the square composed bitmap, not the
                                        // downloaded image, named from the link's image name plus
                                        // .jpg; an existing file of that name is overwritten.
                                        File filesDirectory = new File(PathManager.INSTANCE.getLINK_IMAGE_DIR());
                                        if (!filesDirectory.exists()) {
                                            filesDirectory.mkdirs();
                                        }
                                        File file = new File(filesDirectory, _messageLink.getImageName() + ".jpg");
                                        FileOutputStream out = new FileOutputStream(file);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);

                                        out.flush();
                                        out.close();
                                    }
                                    _messageLink.setURIStatus(MessageLinkStatus.WEB_INFO_IS_READY);
                                }

                            } catch (IOException e) {
                                Log.d(TAG, "IOException  = " + e.toString());
                            }

                        } else {
                            _messageLink.setURIStatus(MessageLinkStatus.NEED_TO_GET_INFO);
                        }
                        _messageLink.setTitle(str_title);
                        _messageLink.setDescription(str_description);
                        break;
                    default:
                        break;
                }
                // Storage is only updated here, never inserted: a link with no stored row for its
                // URI keeps its changes in memory and in the callback only.
                if(ZangiEngine.getInstance().getStorageService().getMessageLink(_messageLink.getUri()) != null) {
                    ZangiEngine.getInstance().getStorageService().updateMessageLink(_messageLink);
                }

                // Copied into a final local so the main-thread runnable can capture it; it stays
                // null unless an image was downloaded, decoded and drawn.
                final Bitmap finalBitmap = bitmap;

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _fetchURICallback.callback(_messageLink, finalBitmap);
                    }
                });


            }

        });

        thread.start();
    }

    /**
     * Sent as the User-Agent header on the first page request only; the second page load and the
     * image download do not set it.
     */
    private String UserAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36";

    static {
        mInstance = new LinkInfoFetcherImpl();
    }

    /**
     * Reads the whole stream into memory, closing it even on failure, then decodes the byte array
     * twice: bounds only to pick the sample size, then the pixels. Returns null when the bytes
     * give no size. The sample size is the largest power of two that keeps the longer side at or
     * above reqSize: for a 1000-pixel side and reqSize 200, 2 gives 500 and 4 gives 250, but 8
     * would give 125, so it stops at 4. A reqSize of zero or less leaves the sample size at 1.
     */
    private Bitmap decodeSampledBitmap(InputStream input, int reqSize) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
        } finally {
            input.close();
        }
        byte[] data = buffer.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int maxSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (reqSize > 0 && maxSide / (sampleSize * 2) >= reqSize) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    // Rewrites the scheme and "www." prefix of target to match those of source
    private String getCorrectBaseUrl(String target, String source) {
        if (source.startsWith("https://www.")) {
            // Target is already in this form and is kept as is.
            if (target.startsWith("https://www.")) {
            } else if (target.startsWith("https://")) {
                target = target.replace("https://", "https://www.");
            } else if (target.startsWith("www.")) {
                target = "https://" + target;
            } else if (target.startsWith("http://www.")) {
                target = target.replace("http://", "https://");
            } else if (target.startsWith("http://")) {
                target = target.replace("http://", "https://www.");
            }
        } else if (source.startsWith("https://")) {
            if (target.startsWith("https://www.")) {
                target = target.replace("https://www.", "https://");
            } else if (target.startsWith("http://www.")) {
                target = target.replace("http://www.", "https://");
            } else if (target.startsWith("http://")) {
                target = target.replace("http://", "https://");
            } else if (target.startsWith("www.")) {
                target = target.replace("www.", "https://");
            }
        } else if (source.startsWith("http://www.")) {
            if (target.startsWith("http://www.")) {
            } else if (target.startsWith("https://www.")) {
                target = target.replace("https://www.", "http://www.");
            } else if (target.startsWith("https://")) {
                target = target.replace("https://", "http://www.");
            } else if (target.startsWith("http://")) {
                target = target.replace("http://", "http://www.");
            } else if (target.startsWith("www.")) {
                target = "http://" + target;
            }
        } else if (source.startsWith("http://")) {
            if (target.startsWith("https://www.")) {
                target = target.replace("https://www.", "http://");
            } else if (target.startsWith("https://")) {
                target = target.replace("https://", "http://");
            } else if (target.startsWith("http://www.")) {
                target = target.replace("http://www.", "http://");
            } else if (target.startsWith("www.")) {
                target = target.replace("www.", "http://");
            }
        }
        return target;

    }

}
