package mr.ultrasound.istation.iretrieve;

import mr.ultrasound.istation.tool.MyBaseActivity;

/**
 * A plain page embedded by Groups; nothing sets out its content.
 */
public class IRetrieve extends MyBaseActivity {
}
