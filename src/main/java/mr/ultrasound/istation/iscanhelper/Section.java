/*
 * Section entry whose type decides how IScanHelper reads path; reset gives null/-1.
 */
package mr.ultrasound.istation.iscanhelper;

class Section {
    String path;
    int type;
    Section () {
        reset();
    }
    public void reset() {
        path = null;
        type = -1;
    }
}
