/**
 * Empty holder class with no members.
 */
class Define {
};
