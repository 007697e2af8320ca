/*
 * Shows one folder of an encrypted store held by CryptLibManager as a list, and lets the user
 * browse it, open files, delete or export selections, and import files, folders, photos and
 * videos. currentPath is the shared state that ties the class together: it always starts and ends
 * with "/", with "/" as the root. Navigation edits it and updateFileList reads it to rebuild the
 * list. Opening, importing, exporting and deleting run as CryptLib*Task objects on a single-thread
 * executor, so they run one at a time in the order they were submitted. Results from pickers, the
 * camera, the directory chooser and settings return through onActivityResult, keyed by request
 * code. A Foreground listener sends the user back to UnlockActivity whenever the app returns to
 * the foreground, unless a file view or import activity was started on purpose.
 */
package com.belbeno.keepsafe;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.sjl.foreground.Foreground;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.ellefen.cryptlib.TmpDir;
import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class FileListScreen extends SecureActivity {
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each value
     * only needs to differ from the others.
     */
    private static final int REQUEST_FILE_CHOOSER = 1234;
    private static final int REQUEST_DIRECTORY_CHOOSER = 1235;
    private static final int REQUEST_MEDIA_CAPTURE = 1236;
    private static final int REQUEST_DIRECTORY_CHOOSER_EXPORT = 1239;
    public static final int REQUEST_OPEN_COMPLETE = 1237;
    public static final int REQUEST_SETTINGS_RESET_KEEPSAFE = 1238;

    private CryptLibManager cryptLibManager;
    /**
     * URIs received from a share intent, held while the user picks a destination folder.
     * finishImportIntent sets this to null, and onStart makes it a fresh list, so it is null only
     * while no share import is being set up.
     */
    ArrayList<Uri> intentImportUris;
    /**
     * currentPath always begins and ends with "/", for example "/" or "/a/b/"; goUpFolder and the
     * item click handler both rely on the trailing slash.
     */
    private String currentPath, externalStoragePath;
    /**
     * Folder on external storage where the camera writes a capture before it is imported;
     * createMediaFile creates it on demand.
     */
    public static final String IMAGE_CAPTURE_TEMP_DIR = Environment.getExternalStorageDirectory()
            + File.separator + "keepsafe_camera_media";
    private ImageButton mBtnNavUp;
    private ListView lv;
    /**
     * Output file of a pending camera capture. It is saved in the instance state so
     * onActivityResult can still find it if the activity is recreated while the camera app is
     * open.
     */
    private Uri tmpMediaUri;
    /**
     * Runs the CryptLib tasks; it is built in onCreate with a single thread.
     */
    private ThreadPoolExecutor singleThreadPoolExecutor;
    /**
     * True while a picker or camera activity started from importFiles is in front; the foreground
     * listener then skips reauthorizing. A regained window focus clears it.
     */
    private boolean isInImportActivity;

    public ProgressDialog progressDialog;
    /**
     * Set when a file is tapped, so further taps are ignored until onWindowFocusChanged clears it.
     */
    public boolean requestedViewFile;
    public boolean isViewingFile;

    private FileListAdapter adapter;
    /**
     * Selection captured when Export is chosen in the action mode, kept, also in the instance
     * state, until the export directory chooser returns in onActivityResult.
     */
    private FileListItem[] itemsForExport;
    private Foreground.Binding foregroundBinding;
    /**
     * Listener registered once in onCreate and unbound in onDestroy.
     */
    Foreground.Listener listener = new Foreground.Listener() {
        public void onBecameForeground() {
            // Returning from a viewer or an import activity started from here must not force a new
            // unlock.
            if (isViewingFile || isInImportActivity) {
                return;
            }
            // The temporary directory is erased before the unlock screen replaces this activity.
            TmpDir.saveEraseTmpDir();
            reauthorize();
        }

        public void onBecameBackground() {

        }
    };

    @Override
    public void onBackPressed() {
        goUpFolder();
    }

    @Override
    protected void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        // These keys are read back in onCreate when the activity is recreated.
        saveState.putString("currentPath", currentPath);
        if (tmpMediaUri != null) {
            saveState.putString("tmpMediaUri", tmpMediaUri.toString());
        }
        // Only a marker is stored while the database is open, never the password itself, so
        // onCreate can reopen it with the password that CryptLibManager still holds in memory.
        if (cryptLibManager.isDBOpen && cryptLibManager.password != null) {
            saveState.putBoolean("reopenDB", true);
        }
        saveState.putSerializable("itemsForExport", itemsForExport);
        saveState.putBoolean("isViewingFile", isViewingFile);
        saveState.putBoolean("isInImportActivity", isInImportActivity);
    }

    @Override
    protected void onStart() {
        // Reads the launching intent on every start. Any pending share import is discarded first,
        // and a new list is built from ACTION_SEND (one stream) or ACTION_SEND_MULTIPLE (several
        // streams).
        super.onStart();
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        finishImportIntent();
        intentImportUris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                intentImportUris.add(uri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (fileUris != null) {
                intentImportUris.addAll(fileUris);
            }
        }

        if (intentImportUris.size() > 0) {
            // When cryptLibManager.doFoldersExist() is true, the user is asked for a destination
            // folder through the import bar. Otherwise the URIs are imported straight into
            // currentPath.
            if (cryptLibManager.doFoldersExist()) {
                // Only the first URI is checked here; importUris checks every URI again when the
                // user confirms.
                String path = FileUtils.getPath(this, intentImportUris.get(0));
                if (path == null) {
                    Toast.makeText(this, "Error determining source file path", Toast.LENGTH_LONG).show();
                    return;
                }
                File file = new File(path);
                if (!file.exists() || !FileUtils.isLocal(path)) {
                    Toast.makeText(this, "Cannot find source file " + file.getPath(), Toast.LENGTH_LONG).show();
                    return;
                }
                toggleImportFolderSelection(true);
                TextView selectImportFolderPromptLabel = (TextView) findViewById(R.id.txtSelectImportFolderPromptLabel);
                // Three shared items give "Select folder for import of 3 items"; a single file
                // named x.jpg gives "Select folder for import of 'x.jpg'".
                selectImportFolderPromptLabel.setText("Select folder for import of " + (intentImportUris.size() > 1 ? intentImportUris.size() + " items" : "'" + file.getName() + "'"));
            } else {
                importUris(intentImportUris);
            }
            // Removing the stream extra stops a later onStart with the same intent from offering
            // the same import again.
            intent.removeExtra(Intent.EXTRA_STREAM);
        }
    }

    /**
     * Shows or hides the bar that holds the import prompt and its Confirm and Cancel buttons.
     */
    private void toggleImportFolderSelection(boolean visible) {
        RelativeLayout selectDirectoryForImport = (RelativeLayout) findViewById(R.id.selectDirectoryForImport);
        if (visible) {
            selectDirectoryForImport.setVisibility(View.VISIBLE);
        } else {
            selectDirectoryForImport.setVisibility(View.GONE);
        }
    }

    /**
     * Ends a share import: it hides the bar and drops the pending URIs. List selection, opening a
     * file and any options menu choice also call this.
     */
    private void finishImportIntent() {
        toggleImportFolderSelection(false);
        intentImportUris = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Foreground is set up before its singleton is used below.
        Foreground.init(getApplication());
        SharedPreferences settings = getApplicationContext().getSharedPreferences("KeepSafePrefs", Context.MODE_PRIVATE);
        // The JustAuthorized flag is removed after use, so it affects only the first onCreate
        // after it was set.
        if (settings.getBoolean("JustAuthorized", false)) {
            Foreground.get().setIsForegroundWithoutNotification();
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("JustAuthorized");
            editor.commit();
        }

        // The listener is added only while no binding exists, so one instance never registers
        // twice.
        if (foregroundBinding == null) {
            foregroundBinding = Foreground.get().addListener(listener);
        }

        externalStoragePath = ExternalStorage.preferredStorageLocation();
        cryptLibManager = CryptLibManager.getInstance();

        setContentView(R.layout.activity_file_list_screen);

        currentPath = "/";
        mBtnNavUp = (ImageButton) findViewById(R.id.btnNavUp);
        lv = (ListView) findViewById(R.id.listView);

        mBtnNavUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goUpFolder();
            }
        });

        Button confirmImportBtn = (Button) findViewById(R.id.confirmImportBtn);
        confirmImportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The import goes into whatever folder is current when Confirm is pressed; the
                // user picks it by browsing while the bar is shown.
                importUris(intentImportUris);
                finishImportIntent();
            }
        });

        Button cancelImportBtn = (Button) findViewById(R.id.cancelImportBtn);
        cancelImportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishImportIntent();
            }
        });

        // One core and one maximum thread with an unbounded queue: tasks queue up and run strictly
        // one after another. With core timeout allowed, the idle thread ends after 1 ms and a new
        // one starts for the next task.
        singleThreadPoolExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        singleThreadPoolExecutor.allowCoreThreadTimeOut(true);
        String password = null;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("tmpMediaUri")) {
                tmpMediaUri = Uri.parse(savedInstanceState.getString("tmpMediaUri"));
            }
            if (savedInstanceState.containsKey("currentPath")) {
                currentPath = savedInstanceState.getString("currentPath");
            }
            if (savedInstanceState.getBoolean("reopenDB")) {
                // Null in a new process, which then asks for the password again.
                password = cryptLibManager.password;
            }
            itemsForExport = (FileListItem[]) savedInstanceState.getSerializable("itemsForExport");
            if (savedInstanceState.containsKey("isViewingFile")) {
                isViewingFile = savedInstanceState.getBoolean("isViewingFile");
            }
            if (savedInstanceState.containsKey("isInImportActivity")) {
                isInImportActivity = savedInstanceState.getBoolean("isInImportActivity");
            }
        }
        // If the database is closed and no password was kept for it, the method returns before
        // building the list, because reauthorize finishes this activity.
        if (!cryptLibManager.isDBOpen) {
            // Reopen the database with the kept password, or ask for it again
            if (password == null) {
                reauthorize();
                return;
            } else {
                cryptLibManager.openCryptLibDbWithPassword(password, getApplicationContext());
                updateFileList();
            }
        }
        // The import bar starts hidden; onStart, which runs after onCreate, shows it if a share
        // intent needs it.
        toggleImportFolderSelection(false);
        updateFileList();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus means a viewer or import activity has closed. Both flags and the tap
        // guard are reset, and the temporary directory is erased.
        if (hasFocus) {
            isViewingFile = false;
            isInImportActivity = false;
            requestedViewFile = false;
            TmpDir.saveEraseTmpDir();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The dialog is dismissed when pausing, and any exception from dismiss is ignored. The
            // field is always set to null afterwards, so code that shows progress later must
            // create a new dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException ex) {
        } catch (Exception e) {
        }
        progressDialog = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The binding is released so the listener no longer refers to a destroyed activity.
        if (foregroundBinding != null) {
            foregroundBinding.unbind();
        }
        try {
            // Cache cleanup failures are only logged, so destruction always completes.
            ClearAppCache.clearAppCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goUpFolder() {
        // The trailing slash is dropped before searching for the parent slash. "/a/b/" becomes
        // "/a/b", the last "/" is at index 2, and the result is "/a/". "/a/" becomes "/a", the
        // slash is at index 0, and the result is "/".
        if (!currentPath.equals("/")) {
            String dir = currentPath.substring(0, currentPath.length() - 1);
            int pos = dir.lastIndexOf("/");
            currentPath = currentPath.substring(0, pos + 1);
            updateFileList();
        }
    }

    /**
     * Starts the unlock screen, closes a directory chooser started with REQUEST_DIRECTORY_CHOOSER
     * if it is open, then finishes this activity. Callers must not use the activity after this.
     */
    private void reauthorize() {
        Intent unlockScreen = new Intent(this, UnlockActivity.class);
        startActivity(unlockScreen);
        finishActivity(REQUEST_DIRECTORY_CHOOSER);
        finish();
    }

    /**
     * Rebuilds the whole list for currentPath on every call: folders first, then files, each group
     * sorted case-insensitively, shown through a new adapter.
     */
    protected void updateFileList() {
        final List<FileListItem> items = new ArrayList<FileListItem>();
        RelativeLayout layout = ((RelativeLayout) findViewById(R.id.directoryInfo));
        TextView folderLabel = ((TextView) findViewById(R.id.txtvSelectedFolderLabel));
        View divider = findViewById(R.id.divider);
        if (currentPath.equals("/")) {
            layout.setVisibility(RelativeLayout.GONE);
            divider.setVisibility(View.INVISIBLE);
            lv.setEmptyView(findViewById(R.id.emptyElement));
            findViewById(R.id.emptyElementFolder).setVisibility(View.GONE);
        } else {
            // Shows the path without its outer slashes: "/a/b/" is shown as "a/b".
            folderLabel.setText(currentPath.substring(1, currentPath.length() - 1));
            divider.setVisibility(View.VISIBLE);
            layout.setVisibility(RelativeLayout.VISIBLE);
            lv.setEmptyView(findViewById(R.id.emptyElementFolder));
            findViewById(R.id.emptyElement).setVisibility(View.GONE);
        }
        // Get directories
        List<String> dirs = cryptLibManager.listDirs(currentPath);
        // A null listing from cryptLibManager is treated as an empty folder.
        if (dirs != null) {
            Collections.sort(dirs, String.CASE_INSENSITIVE_ORDER);
            for (String dir : dirs) {
                FileListItem listItem = new FileListItem(currentPath + dir, true, getBitmapForIconResource(R.drawable.folder_icon));
                items.add(listItem);
            }
        }
        // Get files
        List<String> files = cryptLibManager.listFiles(currentPath);
        if (files != null) {
            Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
            for (String file : files) {
                String fileType = FileUtils.getExtension(file);
                // A stored thumbnail wins. Otherwise the icon is chosen by extension, compared
                // with its dot and case-sensitively: "x.mp3" gets the sound icon, while "x.MP3"
                // and files with no extension get the unknown icon.
                Bitmap icon = cryptLibManager.getSavedThumbnailForPath(currentPath + file);
                if (icon == null) {
                    if (fileType.equals(".pdf")) {
                        icon = getBitmapForIconResource(R.drawable.format_pdf);
                    } else if (fileType.equals(".ogg") || fileType.equals(".m4a") || fileType.equals(".mp3")) {
                        icon = getBitmapForIconResource(R.drawable.format_sound);
                    } else if (fileType.equals(".mov") || fileType.equals(".mp4") || fileType.equals(".avi")) {
                        icon = getBitmapForIconResource(R.drawable.format_video);
                    } else {
                        icon = getBitmapForIconResource(R.drawable.format_unknown);
                    }
                }
                FileListItem listItem = new FileListItem(currentPath + file, false, icon);
                items.add(listItem);
            }
        }
        // Modal multiple choice means a long press starts the action mode set up below.
        lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        ArrayList<FileListItem> arrayOfItems = new ArrayList<FileListItem>();
        // A new adapter each time also drops any selection left over from the previous folder.
        adapter = new FileListAdapter(this, arrayOfItems);
        lv.setAdapter(adapter);

        adapter.addAll(items);
        adapter.notifyDataSetChanged();
        // The temporary directory is erased on every refresh as well as when focus returns.
        TmpDir.saveEraseTmpDir();
        lv.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {

                // Starting a selection cancels a pending share import.
                finishImportIntent();
                int checkedCount = lv.getCheckedItemCount();
                mode.setTitle(checkedCount + " Selected");
                // The adapter keeps its own selection map alongside the list's checked state;
                // getSelectedIds and removeSelection read and clear it.
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean returnBool = false;
                SparseBooleanArray selected = adapter.getSelectedIds();
                List<FileListItem> itemsToProcessList = new ArrayList<FileListItem>();
                // Walks the selected positions from last to first and keeps only entries still
                // marked true, so the array holds items in descending list order.
                for (int i = (selected.size() - 1); i >= 0; i--) {
                    if (selected.valueAt(i)) {
                        FileListItem selectedItem = adapter.getItem(selected.keyAt(i));
                        itemsToProcessList.add(selectedItem);
                    }
                }
                final FileListItem[] itemsToProcess = itemsToProcessList.toArray(new FileListItem[itemsToProcessList.size()]);
                switch (item.getItemId()) {
                    case R.id.export:
                        // Called before the app's own chooser activity is started, as is done for
                        // the settings screen and folder import.
                        Foreground.get().setIsForegroundWithoutNotification();
                        itemsForExport = itemsToProcess;
                        Intent chooserIntent = new Intent(FileListScreen.this, DirectoryChooserActivity.class);

                        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                                .activityTitle("Choose Export Location")
                                .allowCreateDirectory(true)
                                .newDirectoryName("KeepSafe_Exported")
                                .allowReadOnlyDirectory(false)
                                .allowNewDirectoryNameModification(true)
                                .initialDirectory(externalStoragePath)
                                .allowNavigatingUpBeyondInitialDirectory(true)
                                .build();
                        chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);
                        startActivityForResult(chooserIntent, REQUEST_DIRECTORY_CHOOSER_EXPORT);
                        // Finishing the action mode runs onDestroyActionMode, which clears the
                        // adapter selection. itemsForExport has already copied the items out.
                        mode.finish();
                        returnBool = true;
                        break;
                    case R.id.delete:
                        // Deletion runs on the shared executor, so it waits for any earlier queued
                        // task to finish.
                        new CryptLibDeleteTask(FileListScreen.this, itemsToProcess).executeOnExecutor(singleThreadPoolExecutor);
                        mode.finish();
                        returnBool = true;
                    default:
                        break;
                }
                return returnBool;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_file_list_screen_selection, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.removeSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false means the menu inflated in onCreateActionMode is never changed
                // afterwards.
                return false;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A folder tap is also ignored while the guard is set.
                if (!requestedViewFile) {
                    // items is this call's local list, filled in the same order as the adapter, so
                    // position maps to the same entry.
                    FileListItem selectedItem = items.get(position);
                    if (!selectedItem.isDirectory) {
                        requestedViewFile = true;
                        finishImportIntent();
                        new CryptLibOpenTask(FileListScreen.this, selectedItem).executeOnExecutor(singleThreadPoolExecutor);
                    } else {
                        // Appending the name and "/" keeps the trailing-slash rule that goUpFolder
                        // needs.
                        currentPath += selectedItem.filename + "/";
                        updateFileList();
                    }
                }
            }
        });
    }

    /**
     * Decodes a fresh bitmap on every call; updateFileList calls this once per folder or file
     * without a thumbnail.
     */
    private Bitmap getBitmapForIconResource(int drawable) {
        return BitmapFactory.decodeResource(getApplicationContext().getResources(), drawable);
    }

    /**
     * Builds and shows the Add/Import dialog. The Take Photo and Record Video items are added only
     * when the device reports a camera, so the positions of later items change. The click handler
     * below accounts for this.
     */
    private void importFiles() {
        Drawable dr = getResources().getDrawable(R.drawable.sdcard);
        Bitmap sdcardBitmap = ((BitmapDrawable) dr).getBitmap();
        dr = getResources().getDrawable(R.drawable.add_file);
        Bitmap addFileBitmap = ((BitmapDrawable) dr).getBitmap();
        dr = getResources().getDrawable(R.drawable.folder_icon);
        Bitmap addFolderBitmap = ((BitmapDrawable) dr).getBitmap();
        dr = getResources().getDrawable(R.drawable.camera);
        Bitmap cameraBitmap = ((BitmapDrawable) dr).getBitmap();
        dr = getResources().getDrawable(R.drawable.video);
        Bitmap videoBitmap = ((BitmapDrawable) dr).getBitmap();

        final List<AlertDialogItem> alertDialogItems = new ArrayList<AlertDialogItem>();
        // 35 dp scaled by densityDpi/160: at 320 dpi this is 35 × 2 = 70 pixels per side.
        final int iconSize = (int) convertDpToPixel(35);
        alertDialogItems.add(new AlertDialogItem("Single File", Bitmap.createScaledBitmap(addFileBitmap, iconSize, iconSize, true)));
        alertDialogItems.add(new AlertDialogItem("Folder from SD Card", Bitmap.createScaledBitmap(sdcardBitmap, iconSize, iconSize, true)));
        if (isCameraAvailable()) {
            alertDialogItems.add(new AlertDialogItem("Take Photo", Bitmap.createScaledBitmap(cameraBitmap, iconSize, iconSize, true)));
            alertDialogItems.add(new AlertDialogItem("Record Video", Bitmap.createScaledBitmap(videoBitmap, iconSize, iconSize, true)));
        }
        alertDialogItems.add(new AlertDialogItem("Create Folder", Bitmap.createScaledBitmap(addFolderBitmap, iconSize, iconSize, true)));

        ListAdapter adapter = new ArrayAdapter<AlertDialogItem>(this, android.R.layout.select_dialog_item, android.R.id.text1,
                alertDialogItems.toArray(new AlertDialogItem[alertDialogItems.size()])) {
            public View getView(int position, View convertView, ViewGroup parent) {
                // Use super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);

                //Put the image
                BitmapDrawable icon = new BitmapDrawable(FileListScreen.this.getApplicationContext().getResources(), alertDialogItems.get(position).icon);
                tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                // 12 dp rounded to the nearest pixel: at density 2.0, 24 + 0.5 = 24.5, which
                // truncates to 24 pixels.
                int iconPadding = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(iconPadding);
                return v;
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add/Import").setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each branch compares which with the counter and then increments it. With a
                // camera, the indexes are 0 file, 1 SD folder, 2 photo, 3 video and 4 create
                // folder. Without a camera, which equals 2 for Create Folder: the increment runs
                // but the camera check fails in both camera branches, and the last test compares
                // against 2 directly.
                int itemNumber = 0;
                if (which == itemNumber++) {
                    isInImportActivity = true;
                    Intent intent = Intent.createChooser(FileUtils.createGetContentIntent(), "Select a file");
                    startActivityForResult(intent, REQUEST_FILE_CHOOSER);
                } else if (which == itemNumber++) {
                    // The folder chooser is started without setting isInImportActivity; this call
                    // is made instead, as for export.
                    Foreground.get().setIsForegroundWithoutNotification();
                    Intent chooserIntent = new Intent(FileListScreen.this, DirectoryChooserActivity.class);

                    final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                            .activityTitle(getResources().getString(R.string.title_activity_choose_folder))
                            .allowCreateDirectory(false)
                            .newDirectoryName("")
                            .allowReadOnlyDirectory(true)
                            .allowNewDirectoryNameModification(true)
                            .initialDirectory(externalStoragePath)
                            .allowNavigatingUpBeyondInitialDirectory(false)
                            .build();
                    chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);
                    startActivityForResult(chooserIntent, REQUEST_DIRECTORY_CHOOSER);
                } else if (which == itemNumber++ && isCameraAvailable()) {
                    isInImportActivity = true;
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes to a file created by createMediaFile;
                    // REQUEST_MEDIA_CAPTURE imports whatever is at tmpMediaUri.
                    tmpMediaUri = Uri.fromFile(createMediaFile("Photo", "jpg"));
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tmpMediaUri);
                    startActivityForResult(cameraIntent, REQUEST_MEDIA_CAPTURE);
                } else if (which == itemNumber++ && isCameraAvailable()) {
                    isInImportActivity = true;
                    Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    tmpMediaUri = Uri.fromFile(createMediaFile("Video", "mp4"));
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tmpMediaUri);
                    startActivityForResult(cameraIntent, REQUEST_MEDIA_CAPTURE);
                } else if (which == (isCameraAvailable() ? itemNumber : 2)) {
                    // Without a camera the photo and video items are absent, so "Create Folder" is the third item
                    final EditText txtFolderName = new EditText(FileListScreen.this);
                    final AlertDialog folderNameDialog = new AlertDialog.Builder(FileListScreen.this)
                            .setTitle("Folder name")
                            .setMessage("Enter new folder name")
                            .setView(txtFolderName)
                            .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String folderName = txtFolderName.getText().toString();
                                    // The new folder is created directly under currentPath, for
                                    // example "/a/" + "x" gives "/a/x", and then the list is
                                    // refreshed to show it.
                                    cryptLibManager.makeDir(currentPath + folderName);
                                    updateFileList();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Do nothing.
                                }
                            })
                            .show();
                    // getButton works only once the dialog is shown, which is why this follows
                    // show(). The button stays disabled until the name is not empty.
                    folderNameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                    txtFolderName.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                            if (s.length() > 0) {
                                folderNameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            } else {
                                folderNameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            }
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                    });
                }
            }
        });
        builder.show();
    }

    /**
     * Converts dp to pixels by the ratio of screen dpi to the 160 dpi baseline; the result is not
     * rounded.
     */
    public float convertDpToPixel(float dp) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
                                    final Intent data) {
        switch (requestCode) {
            case REQUEST_FILE_CHOOSER:
                if (resultCode == RESULT_OK) {
                    final Uri uri = data.getData();
                    // The first file import shows a one-time warning, and its OK button performs
                    // the import. Later imports start straight away.
                    if (!hasShownImportAlert()) {
                        ArrayList<Uri> importUris = new ArrayList<Uri>();
                        importUris.add(uri);
                        showImportDeleteWarning(REQUEST_FILE_CHOOSER, importUris);
                    } else {
                        importUri(uri);
                    }
                }
                break;
            case REQUEST_MEDIA_CAPTURE:
                if (resultCode == RESULT_OK) {
                    // Imports the capture file by its stored URI; importUris skips it if the file
                    // does not exist.
                    importUri(tmpMediaUri);
                }
                break;

            case REQUEST_DIRECTORY_CHOOSER:
                if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                    final String path = data.getExtras().getString(DirectoryChooserActivity.RESULT_SELECTED_DIR);
                    ArrayList<Uri> importUris = new ArrayList<Uri>();
                    // The chosen folder is wrapped in a file URI and sent straight to
                    // CryptLibImportTask, without the checks in importUris.
                    importUris.add(Uri.fromFile(new File(path)));
                    if (!hasShownImportAlert()) {
                        showImportDeleteWarning(REQUEST_DIRECTORY_CHOOSER, importUris);
                    } else {
                        new CryptLibImportTask(this, importUris, currentPath).executeOnExecutor(singleThreadPoolExecutor);
                    }
                }
                break;

            case REQUEST_DIRECTORY_CHOOSER_EXPORT:
                if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                    final String path = data.getExtras().getString(DirectoryChooserActivity.RESULT_SELECTED_DIR);
                    // Exports the items saved when Export was chosen into the chosen folder, with
                    // currentPath also passed to the task.
                    new CryptLibExportTask(this, itemsForExport, path, currentPath).executeOnExecutor(singleThreadPoolExecutor);
                }
                break;
            case REQUEST_SETTINGS_RESET_KEEPSAFE:
                if (resultCode == RESULT_OK) {
                    // A confirmed reset deletes the database and clears every KeepSafePrefs entry,
                    // including the import warning flag, then replaces this activity with password
                    // setup.
                    cryptLibManager.deleteDB(getApplicationContext());
                    SharedPreferences settings = getSharedPreferences("KeepSafePrefs", Context.MODE_PRIVATE);
                    settings.edit().clear().commit();
                    Intent setupPasswordScreen = new Intent(this, SetupPasswordScreen.class);
                    startActivity(setupPasswordScreen);
                    finish();
                }
                break;
        }
    }

    private void importUri(Uri uri) {
        ArrayList<Uri> importUris = new ArrayList<Uri>();
        importUris.add(uri);
        importUris(importUris);
    }

    /**
     * Checks each URI in turn. A URI whose path cannot be resolved, is not local, or does not
     * exist gets its own toast and is skipped. One task imports all remaining URIs into
     * currentPath, and none starts if nothing is valid.
     */
    private void importUris(ArrayList<Uri> uris) {
        ArrayList<Uri> validUris = new ArrayList<Uri>();
        for (Uri uri : uris) {
            String path = FileUtils.getPath(this, uri);
            if (path == null || !FileUtils.isLocal(path)) {
                Toast.makeText(this, "Error determining source file path", Toast.LENGTH_LONG).show();
                continue;
            }
            File file = new File(path);
            if (!file.exists()) {
                Toast.makeText(this, "Cannot find source file " + file.getPath(), Toast.LENGTH_LONG).show();
                continue;
            }
            validUris.add(uri);

        }
        if (validUris.size() > 0) {
            new CryptLibImportTask(this, validUris, currentPath).executeOnExecutor(singleThreadPoolExecutor);
        }
    }

    /**
     * Static, because it asks the Camera API for the camera count and needs no activity state.
     */
    private static boolean isCameraAvailable() {
        return Camera.getNumberOfCameras() > 0;
    }

    /**
     * Reads the flag that showImportDeleteWarning writes.
     */
    private boolean hasShownImportAlert() {
        SharedPreferences prefs = getSharedPreferences("KeepSafePrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("hasShownImportAlert", false);
    }

    /**
     * The flag is saved as soon as the dialog is shown, not when OK is pressed. If the dialog is
     * dismissed without OK, that import does not run and the warning is not shown again.
     */
    private void showImportDeleteWarning(final int importRequestCode, final ArrayList<Uri> importUris) {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
        new AlertDialog.Builder(this).setIcon(typedValue.resourceId)
                .setTitle("Delete Source Files")
                .setMessage("KeepSafe currently does not delete original files. You should delete these yourself after importing to KeepSafe.\n\nThis message will not be shown again.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the two request codes that call this method are handled; any other
                        // code makes OK do nothing.
                        if (importRequestCode == REQUEST_FILE_CHOOSER) {
                            importUri(importUris.get(0));
                        } else if (importRequestCode == REQUEST_DIRECTORY_CHOOSER) {
                            new CryptLibImportTask(FileListScreen.this, importUris, currentPath).executeOnExecutor(singleThreadPoolExecutor);
                        }
                    }
                }).show();
        SharedPreferences prefs = getSharedPreferences("KeepSafePrefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("hasShownImportAlert", true).apply();
    }

    /**
     * Returns a path such as Photo_<yyyyMMdd_HHmmss>.jpg inside IMAGE_CAPTURE_TEMP_DIR. Only the
     * folder is created here; the camera app creates the file. Two captures with the same prefix
     * in the same second get the same name.
     */
    private File createMediaFile(String prefix, String extension) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File photosDirectory = new File(IMAGE_CAPTURE_TEMP_DIR);
        photosDirectory.mkdirs();
        String imageFileName = prefix + "_" + timeStamp + "." + extension;
        return new File(photosDirectory, imageFileName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_file_list_screen, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        // Any options menu choice cancels a pending share import first.
        finishImportIntent();
        switch (item.getItemId()) {
            case R.id.import_files:
                importFiles();
                break;

            case R.id.action_settings:
                Foreground.get().setIsForegroundWithoutNotification();
                Intent settingsScreen = new Intent(this, SettingsActivity.class);
                // Started for a result so that a confirmed reset returns through
                // REQUEST_SETTINGS_RESET_KEEPSAFE in onActivityResult.
                startActivityForResult(settingsScreen, REQUEST_SETTINGS_RESET_KEEPSAFE);
                break;

            default:
                returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }
}
