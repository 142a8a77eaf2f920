/*
 * Shows a screen whose scan-code row opens CaptureCameraActivity, but only once camera permission
 * is held or granted. gzipIt compresses a user-data text file in the app directory into a .gz file
 * with the same name and deletes the original. Both file paths are built from the PathManager
 * directory and a prefix taken from ProjectWrapper. UserData groups contacts, conversations,
 * messages and recents into one object.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalrebex.project.R;
import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.recent.ZangiRecent;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.CaptureCameraActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class WebDeskFragment extends BaseScreen {

    /**
     * Built per instance from the same directory and prefix as SOURCE_FILE, with ".gz" added to
     * the file name.
     */
    public String OUTPUT_GZIP_FILE = PathManager.INSTANCE.getZANGI_DIR() + "/" + ProjectWrapper.getUrlByType(UrlConfigType.PREFIX.ordinal()) + "userdata.txt.gz";
    public String SOURCE_FILE = PathManager.INSTANCE.getZANGI_DIR() + "/" + ProjectWrapper.getUrlByType(UrlConfigType.PREFIX.ordinal()) + "userdata.txt";

    public WebDeskFragment() {
    }

    /**
     * Copies the source file into a gzip stream in chunks of up to 1024 bytes; for example, a
     * 2500-byte file might be read as 1024, 1024 and 452 bytes. The loop stops once read returns
     * -1 at end of file.
     */
    public void gzipIt() {
        byte[] buffer = new byte[1024];
        try (FileInputStream in =
                    new FileInputStream(SOURCE_FILE);
             BufferedInputStream bin = new BufferedInputStream(in);
             FileOutputStream fos = new FileOutputStream(OUTPUT_GZIP_FILE);
             GZIPOutputStream gzos =
                    new GZIPOutputStream(fos)) {

            int len;
            while ((len = bin.read(buffer)) > 0) {
                gzos.write(buffer, 0, len);
            }

            bin.close();

            // finish writes the gzip trailer; without it the output would not be a complete gzip
            // file.
            gzos.finish();
            gzos.close();

            // The source is deleted only after compression has finished. Any IOException skips
            // this step, so the plain file is left in place and the error is only printed.
            File desfile = new File(SOURCE_FILE);
            desfile.delete();

            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.web_desk_layout, container, false);
        RelativeLayout scanCodedLayout = (RelativeLayout) view.findViewById(R.id.scan_code_container);
        scanCodedLayout.setOnClickListener(v -> {
            // Same permission pattern as elsewhere: a true return opens the camera at once,
            // otherwise the callback opens it only if the later request is granted.
            if (ZangiPermissionUtils.hasPermission(getContext(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CAMERA, true, (list, permissionGranted) -> {
                        if (permissionGranted) {
                            Intent camera = new Intent(getActivity(), CaptureCameraActivity.class);
                            startActivity(camera);
                            return;
                        }
                    }
            )
            ) {
                Intent camera = new Intent(getActivity(), CaptureCameraActivity.class);
                startActivity(camera);
            }
        });

        return view;
    }

    /**
     * A non-static inner class, so creating one needs an enclosing WebDeskFragment instance; the
     * constructor stores the four list references exactly as passed.
     */
    public class UserData {
        public List<Contact> contacts;
        public List<Conversation> conversations;
        public List<ZangiMessage> messages;
        public List<ZangiRecent> recent;

        public UserData(List<Contact> _contacts, List<Conversation> _conversations, List<ZangiMessage> _messages, List<ZangiRecent> _recent) {
            contacts = _contacts;
            conversations = _conversations;
            messages = _messages;
            recent = _recent;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
