/*
 * Dialog built on BasicDialog, owned by either a dialog or a frame, with the given modality; both
 * constructors call the shared prepare step.
 */
package ru.evnozo.cf2.swing;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.io3.ui.swing.forms.BasicDialog;

public class CF2Dialog extends BasicDialog {
  
      private static final long serialVersionUID = 1223851268207103712L;
      private Logger log = LoggerFactory.getLogger(getClass().getName());

      public CF2Dialog(JDialog dialog, boolean modal) {
          super(dialog, modal);
          prepare();
      }

      public CF2Dialog(JFrame frame, boolean modal) {
          super(frame, modal);
          prepare();
      }


      /**
       * Runs once per construction, after the BasicDialog constructor has set the owner and
       * modality.
       */
      private void prepare() {
          
      }
}
