package mr.ultrasound.istation.setting;

import mr.ultrasound.istation.tool.MyBaseActivity;

/**
 * A plain page embedded by Groups; nothing sets out its content.
 */
public class About extends MyBaseActivity {
}
