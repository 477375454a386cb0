// Placeholder: the player copies this script into its library for older text widgets; this build ships no script library.
