/*
 * Provides an image drawable, read from a cached file when possible and otherwise downloaded and
 * then cached. loadPhoto tries loadCachedDrawable first. On a miss it calls getQrCode on an IO
 * thread, then on the main thread buffers the body, publishes a decoded drawable through
 * drawableSubject and writes the same bytes to the file. The request is registered with
 * addDisposable and bound to the fragment's DESTROY event. Two further helpers serve the screen: a
 * full-name builder and a window brightness setter.
 */
package de.gartatra.washapp.android.viewmodels;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.WindowManager;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.models.UserSettings;
import de.gartatra.washapp.android.service.ApiFactory;
import de.gartatra.washapp.android.utils.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoViewModel extends BaseViewModel {

    private static final Integer imageSize = 600;
    private Resources resources;
    private File file;
    private RxFragment fragment;
    private RxAppCompatActivity activity;
    /**
     * BehaviorSubject, so a view that subscribes after loadPhoto still gets the last drawable.
     */
    private BehaviorSubject<Drawable> drawableSubject = BehaviorSubject.create();

    public PhotoViewModel(RxFragment fragment, Resources res, File f) {
        resources = res;
        file = f;
        this.fragment = fragment;
        // The fragment's activity must be an RxAppCompatActivity, or this cast throws
        // ClassCastException.
        this.activity = (RxAppCompatActivity) this.fragment.getActivity();
    }

    public void loadPhoto() {
        Drawable drwbl = loadCachedDrawable();
        if (drwbl != null) {
            drawableSubject.onNext(drwbl);
        } else {
            ApiFactory apiFactory = new ApiFactory();
            // Width and height are both imageSize, 600.
            addDisposable(apiFactory.createApi(activity, true).getQrCode(imageSize, imageSize)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                    .subscribe(response -> {
                                InputStream responseInputStream;
                                try {
                                    responseInputStream = response.byteStream();
                                    // The whole body is read into memory first, because the bytes
                                    // are needed twice and an InputStream is consumed as it is
                                    // read.
                                    ByteArrayOutputStream baos = readStream(responseInputStream);
                                    // one copy is shown, the other one is cached in the file
                                    ByteArrayInputStream imageStream = new ByteArrayInputStream(baos.toByteArray());
                                    ByteArrayInputStream streamToWrite = new ByteArrayInputStream(baos.toByteArray());
                                    drawableSubject.onNext(decodeDrawable(imageStream));
                                    writeStream(streamToWrite, this.file);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A partly written file is no photo to show next time.
                                    this.file.delete();
                                } finally {
                                    // Runs whether decoding and writing succeeded or failed.
                                    response.close();
                                }
                            }
                            , throwable -> throwable.printStackTrace()));
        }
    }


    private BitmapDrawable decodeDrawable(InputStream input) {
        return new BitmapDrawable(this.resources, BitmapFactory.decodeStream(input));
    }

    private ByteArrayOutputStream readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[1024];
        // read returns -1 at end of stream; a read of 0 bytes just loops again.
        while ((nRead = inputStream.read(data)) > -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        return buffer;
    }

    private void writeStream(InputStream inputStream, File file) throws IOException {
        try (OutputStream output = new FileOutputStream(file)) {
            byte[] data = new byte[1024];
            int read = 0;
            // Copies until read returns 0 or less. The try-with-resources closes the file output,
            // and the input is closed afterwards.
            while ((read = inputStream.read(data)) > 0) {
                output.write(data, 0, read);
            }
        }
        inputStream.close();
    }

    public BehaviorSubject<Drawable> getDrawableSubject() {
        return drawableSubject;
    }

    public String buildFullName(UserSettings settings) {
        // Joins getVorname and getNachname with one space; Java string concatenation renders a
        // null part as "null".
        return settings.getUserAccount().getVorname() + " " + settings.getUserAccount().getNachname();
    }

    /**
     * Returns null when the file is missing, cannot be opened or holds no whole image; the missing
     * case is thrown only to reach the shared catch and log it.
     */
    public Drawable loadCachedDrawable() {
        Drawable drawable = null;
        try {
            if (this.file.exists()) {
                try (FileInputStream stream = new FileInputStream(this.file)) {
                    BitmapDrawable cached = decodeDrawable(stream);
                    // A partial or empty file decodes to no bitmap, so the photo is loaded anew.
                    drawable = cached.getBitmap() != null ? cached : null;
                }
            } else {
                throw new FileNotFoundException(this.file.getAbsolutePath() + " not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    public void setScreenBrightness(float brightnessPercent, RxAppCompatActivity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Android reads screenBrightness as 0 to 1, or a negative value to use the user's
        // preference, so 1.0f sets full brightness for this window only.
        lp.screenBrightness = brightnessPercent;
        activity.getWindow().setAttributes(lp);
    }
}
