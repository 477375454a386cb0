// Stand-in for an obfuscated message-queue library socket options holder (JeroMQ-style); no
// members used.
package e7;

/**
 * Socket options.
 */
public class q_2
{
}
