/*
 * Lets the user write a short two-line greeting over a wishcard image and share the composed card
 * as a JPEG. The card passed in the "object" extra supplies the image, loaded by Glide, and the
 * name used for the file. A text watcher keeps the greeting within two lines of 17 characters each
 * and shifts the field down when it wraps. When the image has loaded, the send button draws the
 * card layout into a bitmap and writes it into the cache "images" folder. It then offers the file
 * to other apps through a FileProvider share chooser.
 */
package com.britemex.app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.britemex.app.R;
import com.britemex.app.helpers.UmlautCleaner;
import com.britemex.app.helpers.ValueHelper;
import com.britemex.app.objects.WishcardObject;
import com.britemex.app.superclasses.AMActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Activity for creating wishcards
 */

public class WishcardCreateActivity extends AMActivity {

    /**
     * Card chosen on the purchase screen, read from the "object" extra; its image is shown and its
     * name becomes the JPEG file name.
     */
    private WishcardObject wishcardObject;

    private ScrollView scroll;
    private ImageView image;

    private EditText input;
    private RelativeLayout layout_copy;
    private RelativeLayout inputFakeLayout;

    /**
     * True once the watcher has inserted the automatic line break at 17 characters, so it is not
     * inserted again until the text drops below 17.
     */
    private boolean isReached = false;
    /**
     * Tracks whether the input has been shifted down 15dp, so every downward animation is matched
     * by exactly one upward one.
     */
    private boolean moved = false;

    /**
     * Set only by Glide's success callback; until then the send button does nothing.
     */
    private boolean finishedLoading = false;

    /**
     * Set by loadBitmapFromView so the send handler can choose between the out-of-memory message
     * and the general failure message.
     */
    private boolean memoryError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wishcard_create);

        // Installs a VM policy built with no detections or penalties, replacing whatever VM policy
        // was active before.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Without the card extra there is nothing to render, so the activity closes immediately.
        if(getIntent() == null || getIntent().getExtras() == null || !getIntent().hasExtra("object")) {
            finish();
        }else {
            wishcardObject = (WishcardObject) getIntent().getSerializableExtra("object");

            scroll = findViewById(R.id.scroll);
            image = findViewById(R.id.image);
            input = findViewById(R.id.input);
            layout_copy = findViewById(R.id.layout_copy);
            inputFakeLayout = findViewById(R.id.input_fake_layout);

            Glide
                    .with(image)
                    .load(wishcardObject.getImage())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Both callbacks return false, so Glide still places the drawable into
                            // the ImageView itself.
                            finishedLoading = true;

                            // The 10 ms delay lets the image be measured first; the fake input
                            // layout then overlaps the image bottom by a sixth of its height, e.g.
                            // a 600 px image gives a bottom margin of -100 px.
                            image.postDelayed(() -> {
                                int padding = image.getMeasuredHeight() / 6;
                                ((RelativeLayout.LayoutParams) inputFakeLayout.getLayoutParams()).bottomMargin = -padding;
                                inputFakeLayout.requestLayout();

                                // ScrollView clamps this to its content, so the view jumps to the
                                // bottom and then animates back to the top 500 ms later.
                                scroll.scrollTo(0, 99999);

                                image.postDelayed(() -> {
                                    scroll.smoothScrollTo(0, 0);
                                }, 500);
                            }, 10);

                            return false;
                        }
                    })
                    .into(image);

            image.setOnClickListener(hideKeyboardListener);
            scroll.setOnClickListener(hideKeyboardListener);

            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // At exactly 17 characters with no line break yet, a newline is appended and
                    // the cursor moved after it; the nested callback from setText sees 18
                    // characters, so it does not loop.
                    if(input.getText().length() == 17 && !input.getText().toString().contains(System.getProperty("line.separator")) && !isReached) {
                        input.setText(input.getText() + "\n");
                        input.setSelection(input.getText().length());
                        isReached = true;
                    }
                    if(input.getText().length() < 17 && isReached) {
                        isReached = false;
                    }
                    // If the last line after the break grows past 17 characters, the newest
                    // character is removed again.
                    String[] lines = input.getText().toString().split(System.getProperty("line.separator"));
                    if(lines.length > 1) {
                        String line = lines[lines.length -1];
                        if(line.length() > 17) {
                            input.getText().delete(input.getText().length() - 1, input.getText().length());
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(input != null && input.getLayout() != null) {
                        // Any third rendered line, including one from soft wrapping, loses its
                        // last character, so the text stays on two lines.
                        if (input.getLayout().getLineCount() > 2) {
                            input.getText().delete(input.getText().length() - 1, input.getText().length());
                        }

                        if(!moved && input.getLineCount() > 1) {
                            moved = true;
                            input.animate().yBy(ValueHelper.dpToPx(getResources().getDisplayMetrics(), 15f)).setDuration(350).start();
                        }else if(moved && input.getLineCount() <= 1) {
                            moved = false;
                            input.animate().yBy(-ValueHelper.dpToPx(getResources().getDisplayMetrics(), 15f)).setDuration(350).start();
                        }
                    }
                }
            });

            findViewById(R.id.back).setOnClickListener(v -> {
                finish();
            });

            findViewById(R.id.done).setOnClickListener(hideKeyboardListener);

            // Focus is cleared first and the capture is posted so it runs after the queued focus
            // change.
            findViewById(R.id.send).setOnClickListener(v -> {
                input.clearFocus();

                findViewById(R.id.send).post(() -> {
                    if(finishedLoading) {
                        Bitmap saveBitmap = loadBitmapFromView(layout_copy);
                        if (saveBitmap != null) {
                            shareImage(saveBitmap);
                        } else {
                            if (memoryError) {
                                Toast.makeText(WishcardCreateActivity.this, "Bild konnte aufgrund mangelnden Speichers nicht erstellt werden.", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(WishcardCreateActivity.this, "Bild konnte nicht erstellt werden.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            });
        }

        findViewById(R.id.layout_bg).setOnClickListener(hideKeyboardListener);
    }

    /**
     * Assigned at construction, before onCreate, but reads the input field only when clicked.
     */
    private View.OnClickListener hideKeyboardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            input.clearFocus();

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        }
    };

    private View.OnClickListener openKeyboardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.showSoftInput(input, 0);
            }
        }
    };

    /**
     * Returns null on failure; a view with zero measured size makes createBitmap throw an ordinary
     * exception, which leaves memoryError false and leads to the general message.
     */
    private Bitmap loadBitmapFromView(View v) {
        Bitmap b = null;
        // Reset on every call so a previous out-of-memory result does not affect the message shown
        // for this attempt.
        memoryError = false;

        try {
            Bitmap created = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(created);
            // White is painted first so transparent areas of the layout come out white in the
            // JPEG.
            c.drawColor(Color.WHITE);
            v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            v.draw(c);
            b = created;
        }catch (OutOfMemoryError e) {
            memoryError = true;
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }

        return b;
    }

    private void deleteOldImage() {
        File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // File name is the card name with umlauts replaced by the helper and spaces removed; for
        // example "Alles Gute" becomes "AllesGute.jpg".
        File jpg = new File(picturesDirectory, UmlautCleaner.replaceUmlaute(wishcardObject.getName()).replace(" ", "") + ".jpg");
        if(jpg.exists()) {
            jpg.delete();
        }
    }

    private void shareImage(Bitmap bm) {
        try {
            deleteOldImage();

            // Saving must finish before the URI is built, because the share target reads the file
            // through the provider.
            if (!saveBitmap(bm)) {
                Toast.makeText(WishcardCreateActivity.this, "Bild konnte nicht erstellt werden.", Toast.LENGTH_SHORT).show();
                return;
            }

            File imagePath = new File(getCacheDir(), "images");

            // The URI points to the same cache file that saveBitmap wrote, under the given
            // provider authority; an exception thrown here, as FileProvider does for paths outside
            // its configured roots, is only logged by the catch below.
            Uri imageUri = FileProvider.getUriForFile(WishcardCreateActivity.this, "com.britemex.app.fileprovider", new File(imagePath, UmlautCleaner.replaceUmlaute(wishcardObject.getName()).replace(" ", "") + ".jpg"));

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the content URI without storage
            // permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType(getContentResolver().getType(imageUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            startActivity(Intent.createChooser(shareIntent, "Wunschkarte senden"));

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean saveBitmap(Bitmap bm) {
        try {
            File imagePath = new File(getCacheDir(), "images");
            imagePath.mkdirs();
            // Writing at this path replaces any earlier card with the same name.
            FileOutputStream stream = new FileOutputStream(imagePath + "/" + UmlautCleaner.replaceUmlaute(wishcardObject.getName()).replace(" ","") + ".jpg");

            // Quality 100 gives the least JPEG compression, at the cost of larger files.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            stream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes view inflation through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
