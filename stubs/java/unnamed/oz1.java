// Stand-in for the stepstone material-stepper library's VerificationError under its obfuscated name oz1 (used only by the orphan StepperAdapter, as the element type of its step cache).
package unnamed;

public class oz1 {
}
