/*
 * Stand-in for the PIN-pad reader and its DLLs: the class the native stand-in hands every
 * MTIPADLIBJ_* call to. The calls the sample program makes are in PinPad, the reader's
 * information, card, PIN, EMV and chip calls in PinPadCommands, the rest here.
 */
package stubs.ppscra;

public class PinPadReader extends PinPadCommands {
}
