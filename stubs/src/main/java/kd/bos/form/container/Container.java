// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
