package CyraNor;

// Attribute of a certificate request.
class AttributeTypeHolder extends AttributeSet {
}
