// Stand-in for an obfuscated message-queue library socket configuration (JeroMQ-style); no members
// used.
package e7;

/**
 * Socket configuration.
 */
public class k_2
{
}
