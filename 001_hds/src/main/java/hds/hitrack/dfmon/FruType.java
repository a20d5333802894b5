package hds.hitrack.dfmon;

/**
 * Constants have no data. Ordinals follow declaration order, so reordering them changes their
 * ordinal values.
 */
enum FruType
{
    KIND_ONE,
    KIND_TWO,
    KIND_THREE;
    private FruType(){}
}
