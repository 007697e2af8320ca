/*
 * Stand-in for net.rdrei.android.dirchooser.DirectoryChooserActivity, written for this project
 * from its callers: browses folders from the config's initial directory and returns the chosen
 * one. Its few views are built in code.
 */
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class DirectoryChooserActivity extends Activity {
    public static final String EXTRA_CONFIG = "config";
    public static final String RESULT_SELECTED_DIR = "selected_dir";
    public static final int RESULT_CODE_DIR_SELECTED = 1;

    private DirectoryChooserConfig config;
    private File initialDirectory;
    private File currentDirectory;
    private TextView currentDirectoryView;
    private Button upButton;
    private ArrayAdapter<String> subfolders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = getIntent().getParcelableExtra(EXTRA_CONFIG);
        setTitle(config.activityTitle);
        initialDirectory = new File(config.initialDirectory);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        currentDirectoryView = new TextView(this);
        layout.addView(currentDirectoryView);
        LinearLayout buttons = new LinearLayout(this);
        upButton = addButton(buttons, "Up");
        upButton.setOnClickListener(v -> enter(currentDirectory.getParentFile()));
        if (config.allowCreateDirectory) {
            addButton(buttons, "New folder").setOnClickListener(v -> createDirectory());
        }
        addButton(buttons, "Select").setOnClickListener(v -> confirm());
        addButton(buttons, "Cancel").setOnClickListener(v -> finish());
        layout.addView(buttons);
        ListView list = new ListView(this);
        subfolders = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(subfolders);
        list.setOnItemClickListener((parent, view, position, id) ->
                enter(new File(currentDirectory, subfolders.getItem(position))));
        layout.addView(list);
        setContentView(layout);
        enter(initialDirectory);
    }

    private Button addButton(LinearLayout buttons, String text) {
        Button button = new Button(this);
        button.setText(text);
        buttons.addView(button);
        return button;
    }

    private void enter(File directory) {
        currentDirectory = directory;
        currentDirectoryView.setText(directory.getAbsolutePath());
        subfolders.clear();
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    subfolders.add(child.getName());
                }
            }
        }
        subfolders.sort(String.CASE_INSENSITIVE_ORDER);
        upButton.setEnabled(directory.getParentFile() != null
                && (config.allowNavigatingUpBeyondInitialDirectory || !directory.equals(initialDirectory)));
    }

    private void createDirectory() {
        final EditText name = new EditText(this);
        name.setText(config.newDirectoryName);
        name.setEnabled(config.allowNewDirectoryNameModification);
        new AlertDialog.Builder(this)
                .setTitle("New folder")
                .setView(name)
                .setPositiveButton("Create", (dialog, which) -> {
                    File directory = new File(currentDirectory, name.getText().toString());
                    if (directory.mkdir()) {
                        enter(directory);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void confirm() {
        // Choosing Select in a read-only folder shows a toast here and returns no result; the
        // library's chooser instead disables its confirm button for a folder that cannot be
        // written to, unless read-only folders are allowed.
        if (!config.allowReadOnlyDirectory && !currentDirectory.canWrite()) {
            Toast.makeText(this, "This folder is read-only", Toast.LENGTH_LONG).show();
            return;
        }
        setResult(RESULT_CODE_DIR_SELECTED, new Intent().putExtra(RESULT_SELECTED_DIR, currentDirectory.getAbsolutePath()));
        finish();
    }
}
