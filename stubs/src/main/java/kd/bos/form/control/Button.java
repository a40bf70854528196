// Stand-in for the host platform: a Button control.
package kd.bos.form.control;

public class Button extends Control {}
