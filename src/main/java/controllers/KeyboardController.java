package controllers;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Remembers the key code of the last key released, -1 when none. Its reader sets it back to -1
 * once the key has been acted on.
 */
public class KeyboardController extends KeyAdapter {

	public int keyReleased = -1;

	@Override
	public void keyReleased(KeyEvent e) {
		keyReleased = e.getKeyCode();
	}
}
