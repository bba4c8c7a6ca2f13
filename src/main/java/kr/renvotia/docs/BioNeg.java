/*
 * Handles the prompt's negative button by reporting the signing request to the page as cancel.
 */
package kr.renvotia.docs;

import android.content.DialogInterface;

public class BioNeg implements DialogInterface.OnClickListener {
    final BioTask task;
    BioNeg(BioTask task) { this.task = task; }
    @Override
    public void onClick(DialogInterface d, int w) { task.done(false, "cancel"); } // "비밀번호로" 버튼
}
