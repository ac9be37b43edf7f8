package hk.teldato.swedawatch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.teldato.swedawatch.R;

/**
 * Checkable/Non-Checkable cells for alarm setting screen. A checkable is a CheckBox, and non-checkable is a TextView.
 */
public class AlarmSettingCell extends RelativeLayout {
    TextView tvTitle;
    TextView tvContent;
    CheckBox checkBox;
    String title = "";
    boolean isCheckBox = false;

    /**
     * Built from code, so the title stays empty and the cell is non-checkable.
     */
    public AlarmSettingCell(Context context) {
        super(context);
        layout(context);
    }

    public AlarmSettingCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        // get attributes defined in R.styleable.AlarmSettingCell
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AlarmSettingCell);
        // Both attributes must be read before layout(), because layout() copies title and
        // isCheckBox into the inflated views.
        title = a.getString(R.styleable.AlarmSettingCell_title);
        isCheckBox = a.getBoolean(R.styleable.AlarmSettingCell_isCheckBox, false);
        a.recycle();
        layout(context);
    }

    public AlarmSettingCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // get attributes defined in R.styleable.AlarmSettingCell
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AlarmSettingCell);
        title = a.getString(R.styleable.AlarmSettingCell_title);
        isCheckBox = a.getBoolean(R.styleable.AlarmSettingCell_isCheckBox, false);
        a.recycle();
        layout(context);
    }

    /**
     * Inflates the cell into this view and makes exactly one of the CheckBox or the content
     * TextView visible, chosen by isCheckBox.
     */
    private void layout(Context context) {
        inflate(context, R.layout.cell_alarm_setting, this);

        // display title
        tvTitle = (TextView) findViewById(R.id.Text_Title);
        tvTitle.setText(title);

        // show TextView or CheckBox
        tvContent = (TextView) findViewById(R.id.Text_Content);
        checkBox = (CheckBox) findViewById(R.id.CheckBox);
        if (isCheckBox) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            tvContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the cell is a CheckBox and the checkbox is allow to be changed.
     * @param isCheckable: checkable or not
     */
    public void setCheckable(boolean isCheckable) {
        // Only click handling changes; setChecked() still changes the state of a non-clickable
        // box.
        checkBox.setClickable(isCheckable);
    }

    public void setChecked(boolean isChecked) {
        checkBox.setChecked(isChecked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * Visible only on non-checkable cells, because this method makes tvContent visible only when
     * isCheckBox is false.
     */
    public void setContent(String content) {
        tvContent.setText(content);
    }

    public String getTitle() {
        return title;
    }
}
