/*
 * Shows an image in a borderless window centred on the screen for about three seconds on its own
 * thread, then disposes of it. run builds the label through ResourceManager at the LARGE size and
 * calls unlock on the shared lock once the window is gone. waitToClose calls tryLock on that same
 * lock.
 */
package com.talrero.berkeley.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.border.CompoundBorder;

class SplashScreen extends Thread
{
  String _imageFile;
  ImageIcon _image;
  AlierLock _lock;

  public SplashScreen(String imageFile)
  {
    _imageFile = imageFile;
    _lock = new AlierLock();
  }

  public void run()
  {
    JLabel label = ResourceManager.createLabel(_imageFile, ResourceManager.LARGE);
    label.setBorder(new CompoundBorder(BorderFactory.createRaisedBevelBorder(),
                                       BorderFactory.createEtchedBorder()));
    JWindow window = new JWindow();
    window.getContentPane().add(label, BorderLayout.CENTER);
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension labelSize = label.getPreferredSize(); 
    int labelWidth = labelSize.width;
    int labelHeight = labelSize.height;
    // Centring uses the label's preferred size, taken before pack; a 400 by 300 label on a 1280 by
    // 1024 screen is placed at (440, 362).
    window.setLocation(screenSize.width/2 - labelWidth/2,
                       screenSize.height/2 - labelHeight/2);
    window.pack();
    window.show();
    boolean cont = true;
    try {
      Thread.sleep(200);
      window.toFront();
      Thread.sleep(2800);
    } catch (InterruptedException ex) {}
    window.dispose();
    _lock.unlock();
  }

  public synchronized void waitToClose()
  {
    _lock.tryLock();
  }
}
