package com.obvalin.model;

import android.content.Context;
import android.view.View;

import com.obvalin.appdata.Constants;
import com.obvalin.retrofit2.CommonParamJson;

import java.util.ArrayList;
import java.util.List;

/**
 * A task's custom field; data_type "Audio" or "Image" picks the view that renders it.
 */
public class CustomField {
    public String label = "";
    public String display_name;
    public String data_type;
    public String data = "";
    public String fleet_data = "";
    public int required;
    /** 1 when the driver may edit the field. */
    public int app_side = 1;
    /** 1 opens the camera at once instead of the image chooser. */
    public int attribute;
    public List<Caption> caption;
    public transient ArrayList<ImageListItem> imageListItems;
    private transient boolean needsUpdate;
    private transient Listener listener;

    public interface Listener {
        View render(CustomField customField);

        Constants.ActionEvent getStatus();

        void reflect(CustomField customField);

        View getItemView();

        Object getView();
    }

    public static class Caption {
        public String image_url;
        public String caption_data;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean getNeedsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public String getLabelName(Context context) {
        return display_name == null || display_name.isEmpty() ? label : display_name;
    }

    /**
     * Names the field and the value the request is about.
     */
    public CommonParamJson.Builder getParamsAccordingToLevel(CommonParamJson.Builder builder, String value) {
        return builder.add("label", label).add("data", value);
    }
}
