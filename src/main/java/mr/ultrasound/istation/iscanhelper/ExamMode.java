/*
 * An exam mode's label and index; reset sets null and -1.
 */
package mr.ultrasound.istation.iscanhelper;

class ExamMode {
    String name;
    int index;
    ExamMode() {
        reset();
    }
    public void reset() {
        name = null;
        index = -1;
    }
}
