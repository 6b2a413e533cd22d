/*
 * Stand-in for the PIN-pad reader and its DLLs: reader information, card data, PIN, EMV tags,
 * CA public keys and the contact chip, beyond what PinPad answers for the sample program.
 */
package stubs.ppscra;

public class PinPadCommands extends PinPad {
}
