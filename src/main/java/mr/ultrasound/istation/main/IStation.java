package mr.ultrasound.istation.main;

import mr.ultrasound.istation.tool.MyBaseActivity;

/**
 * A plain page embedded by Groups; nothing sets out its content.
 */
public class IStation extends MyBaseActivity {
}
