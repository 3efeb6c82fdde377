package app.util2;

/** An asset ticked for relocation in CyAssetList; AssetLocationAdapter moves it to the tapped location. */
public class SelectedAsset {
    public String guid;
    public int quantity;
    public int relocatingQty;
    public int recStatus;
}
