/*
 * Encodes a string as a Data Matrix symbol in a BitMatrix. encode checks its arguments and hints,
 * encodeHighLevel turns the text into codewords padded to a symbol's data capacity,
 * SymbolInfo.lookup picks that symbol and ErrorCorrection appends check codewords. A diagonal
 * sweep then places each codeword's bits in a DefaultPlacement grid, which is split into regions
 * framed by border patterns and finally scaled by a whole factor and centred in the requested
 * size.
 */
package unnamed;

import java.util.Map;

public final class DataMatrixWriter implements BarcodeWriter {

  @Override
  public BitMatrix encode(String contents,
                                           BarcodeFormat format,
                                           int width,
                                           int height,
                                           Map<EncodeHintType,?> hints) {

    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (format != BarcodeFormat.DATA_MATRIX) {
      throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
    }

    // Zero passes this check; the scaling step then falls back to the symbol's own size.
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Requested dimensions can't be negative: " + width + "" + height);
    }

    // Try to get force shape & min / max size
    SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
    // Only non-null hint values replace these defaults; a hint of another type fails with
    // ClassCastException at the casts below.
    Dimension minSize = null;
    Dimension maxSize = null;
    if (hints != null) {
      SymbolShapeHint requestedShape = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
      if (requestedShape != null) {
        shape = requestedShape;
      }
      Dimension requestedMinSize = (Dimension) hints.get(EncodeHintType.MIN_SIZE);
      if (requestedMinSize != null) {
        minSize = requestedMinSize;
      }
      Dimension requestedMaxSize = (Dimension) hints.get(EncodeHintType.MAX_SIZE);
      if (requestedMaxSize != null) {
        maxSize = requestedMaxSize;
      }
    }

    //1. step: Data encodation
    String encoded = encodeHighLevel(contents, shape, minSize, maxSize);

    SymbolInfo symbolInfo = SymbolInfo.lookup(encoded.length(), shape, minSize, maxSize, true);

    //2. step: ECC generation
    String codewords = ErrorCorrection.encodeECC200(
      encoded,
      symbolInfo);

    //3. step: Module placement in Matrix
    DefaultPlacement placement =
        new DefaultPlacement(codewords, symbolInfo.getSymbolDataWidth(), symbolInfo.getSymbolDataHeight());

    // row and col form the anchor in the data grid and pos is the index of the next codeword;
    // ECC200 placement starts the walk at row 4, column 0.
    int row = 4;
    int col = 0;
    int pos = 0;
    do {
      // Corner cases
      if (row == placement.numrows && col == 0) {
        // At special anchor positions a codeword's eight bits are split between corners of the
        // grid instead of taking their usual shape; each such case fills one whole codeword and
        // advances pos.
        placement.placeModule(placement.numrows - 1, 0, pos, 1);
        placement.placeModule(placement.numrows - 1, 1, pos, 2);
        placement.placeModule(placement.numrows - 1, 2, pos, 3);
        placement.placeModule(0, placement.numcols - 2, pos, 4);
        placement.placeModule(0, placement.numcols - 1, pos, 5);
        placement.placeModule(1, placement.numcols - 1, pos, 6);
        placement.placeModule(2, placement.numcols - 1, pos, 7);
        placement.placeModule(3, placement.numcols - 1, pos, 8);
        pos++;
      }
      // Checked two rows above the bottom at column 0, and only when the column count is not a
      // multiple of 4.
      if (row == placement.numrows - 2 && col == 0 && placement.numcols % 4 != 0) {
        placement.placeModule(placement.numrows - 3, 0, pos, 1);
        placement.placeModule(placement.numrows - 2, 0, pos, 2);
        placement.placeModule(placement.numrows - 1, 0, pos, 3);
        placement.placeModule(0, placement.numcols - 4, pos, 4);
        placement.placeModule(0, placement.numcols - 3, pos, 5);
        placement.placeModule(0, placement.numcols - 2, pos, 6);
        placement.placeModule(0, placement.numcols - 1, pos, 7);
        placement.placeModule(1, placement.numcols - 1, pos, 8);
        pos++;
      }
      // Column counts with remainder 4 modulo 8, such as 12 or 20, are multiples of 4, so this
      // case and the previous one never both fire.
      if (row == placement.numrows - 2 && col == 0 && placement.numcols % 8 == 4) {
        placement.placeModule(placement.numrows - 3, 0, pos, 1);
        placement.placeModule(placement.numrows - 2, 0, pos, 2);
        placement.placeModule(placement.numrows - 1, 0, pos, 3);
        placement.placeModule(0, placement.numcols - 2, pos, 4);
        placement.placeModule(0, placement.numcols - 1, pos, 5);
        placement.placeModule(1, placement.numcols - 1, pos, 6);
        placement.placeModule(2, placement.numcols - 1, pos, 7);
        placement.placeModule(3, placement.numcols - 1, pos, 8);
        pos++;
      }
      if (row == placement.numrows + 4 && col == 2 && placement.numcols % 8 == 0) {
        placement.placeModule(placement.numrows - 1, 0, pos, 1);
        placement.placeModule(placement.numrows - 1, placement.numcols - 1, pos, 2);
        placement.placeModule(0, placement.numcols - 3, pos, 3);
        placement.placeModule(0, placement.numcols - 2, pos, 4);
        placement.placeModule(0, placement.numcols - 1, pos, 5);
        placement.placeModule(1, placement.numcols - 3, pos, 6);
        placement.placeModule(1, placement.numcols - 2, pos, 7);
        placement.placeModule(1, placement.numcols - 1, pos, 8);
        pos++;
      }

      // Sweep upward diagonally
      do {
        // Steps two rows up and two columns right; a codeword goes only where the anchor is inside
        // the grid and the module is still unset, so cells filled by corner cases use no codeword
        // index.
        if (row < placement.numrows && col >= 0 && !placement.hasBit(col, row)) {
          placement.placeCodeword(row, col, pos);
          pos++;
        }
        row -= 2;
        col += 2;
      } while (row >= 0 && col < placement.numcols);
      // From where the upward sweep left the grid, move one row down and three columns right.
      row++;
      col += 3;

      // Sweep downward diagonally
      do {
        if (row >= 0 && col < placement.numcols && !placement.hasBit(col, row)) {
          placement.placeCodeword(row, col, pos);
          pos++;
        }
        row += 2;
        col -= 2;
      } while (row < placement.numrows && col >= 0);
      // The outer loop ends only once row and column have both passed the grid's last index.
      row += 3;
      col++;
    } while (row < placement.numrows || col < placement.numcols);

    // Fill in the fixed pattern if the lower right-hand corner is untouched
    if (!placement.hasBit(placement.numcols - 1, placement.numrows - 1)) {
      placement.setBit(placement.numcols - 1, placement.numrows - 1, true);
      placement.setBit(placement.numcols - 2, placement.numrows - 2, true);
    }

    //4. step: low-level encoding
    int symbolDataWidth = symbolInfo.getSymbolDataWidth();
    int symbolDataHeight = symbolInfo.getSymbolDataHeight();
    int symbolWidth = symbolInfo.getSymbolWidth();
    int symbolHeight = symbolInfo.getSymbolHeight();
    byte[][] matrix = new byte[symbolHeight][symbolWidth];

    // matrixY counts output rows apart from data row y because border rows are inserted between
    // data rows.
    int matrixY = 0;
    for (int y = 0; y < symbolDataHeight; y++) {
      // Alignment pattern on top of each region
      if (y % symbolInfo.matrixHeight == 0) {
        int matrixX = 0;
        for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
          // The top border alternates 1, 0, 1, ... from x = 0 across the whole symbol width.
          matrix[matrixY][matrixX] = (byte) (x % 2 == 0 ? 1 : 0);
          matrixX++;
        }
        matrixY++;
      }
      int matrixX = 0;
      for (int x = 0; x < symbolDataWidth; x++) {
        // Left edge of each region
        if (x % symbolInfo.matrixWidth == 0) {
          matrix[matrixY][matrixX] = (byte) 1;
          matrixX++;
        }
        // placement.bits is row-major with numcols entries per row, so module (y, x) sits at
        // numcols * y + x; any value other than 1 becomes 0.
        matrix[matrixY][matrixX] = (byte) (placement.bits[placement.numcols * y + x] == 1 ? 1 : 0);
        matrixX++;
        // Right edge of each region
        if (x % symbolInfo.matrixWidth == symbolInfo.matrixWidth - 1) {
          // The right border alternates by data row: 1 on even y, 0 on odd y.
          matrix[matrixY][matrixX] = (byte) (y % 2 == 0 ? 1 : 0);
          matrixX++;
        }
      }
      matrixY++;
      // Solid line below each region
      if (y % symbolInfo.matrixHeight == symbolInfo.matrixHeight - 1) {
        int lineX = 0;
        for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
          matrix[matrixY][lineX] = (byte) 1;
          lineX++;
        }
        matrixY++;
      }
    }

    // Scale the symbol to the requested size
    int outputWidth = Math.max(width, symbolWidth);
    int outputHeight = Math.max(height, symbolHeight);
    // Largest whole factor that fits both dimensions: a 10x10 symbol in a 35x25 request gives
    // min(35 / 10, 25 / 10) = min(3, 2) = 2.
    int multiple = Math.min(outputWidth / symbolWidth, outputHeight / symbolHeight);
    // Leftover space splits evenly, rounding down: (35 - 20) / 2 = 7 on the left and (25 - 20) / 2
    // = 2 on top in the example above.
    int leftPadding = (outputWidth - symbolWidth * multiple) / 2;
    int topPadding = (outputHeight - symbolHeight * multiple) / 2;

    BitMatrix output;
    // If either requested dimension is below the symbol's, that dimension's factor is 1, so
    // multiple is 1 and the bare symbol is drawn without padding.
    if (height >= symbolHeight && width >= symbolWidth) {
      output = new BitMatrix(width, height);
    } else {
      output = new BitMatrix(symbolWidth, symbolHeight);
      topPadding = 0;
      leftPadding = 0;
    }
    output.clear();

    int inputY = 0;
    int outputY = topPadding;
    while (inputY < symbolHeight) {
      int outputX = leftPadding;
      int inputX = 0;
      while (inputX < symbolWidth) {
        if (matrix[inputY][inputX] == 1) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
        inputX++;
        outputX += multiple;
      }
      inputY++;
      outputY += multiple;
    }
    return output;
  }

  /**
   * Runs the encoder for the current mode until the context has no characters left; modes are
   * indexes into the encoders array, and an encoder switches mode by setting context.newEncoding.
   * Afterwards updateSymbolInfo fixes the symbol, and the codewords are filled up to its data
   * capacity.
   */
  private static String encodeHighLevel(String encoded, SymbolShapeHint shape, Dimension minSize, Dimension maxSize) {
    Encoder asciiEncoder = new AsciiEncoder();
    Encoder c40Encoder = new C40Encoder();
    Encoder textEncoder = new TextEncoder();
    Encoder x12Encoder = new X12Encoder();
    Encoder edfEncoder = new EdifactEncoder();
    Encoder b256Encoder = new Base256Encoder();

    Encoder[] encoders = {
        asciiEncoder, c40Encoder, textEncoder, x12Encoder, edfEncoder, b256Encoder
    };

    EncoderContext context = new EncoderContext(encoded);
    context.shape = shape;
    context.minSize = minSize;
    context.maxSize = maxSize;
    if (encoded.startsWith("") && encoded.endsWith("")) {
      context.codewords.append((char) 236);
      context.setSkipAtEnd(2);
      context.pos += 7;
    } else if (encoded.startsWith("") && encoded.endsWith("")) {
      context.codewords.append((char) 237);
      context.setSkipAtEnd(2);
      context.pos += 7;
    }
    int encodingMode = 0; // Default mode
    while (context.hasMoreCharacters()) {
      encoders[encodingMode].encode(context);
      // A non-negative newEncoding is applied once and reset to -1, so the same request is not
      // repeated on the next pass.
      if (context.newEncoding >= 0) {
        encodingMode = context.newEncoding;
        context.newEncoding = -1;
      }
    }

    int codewordCount = context.getCodewordCount();
    context.updateSymbolInfo();
    int currentSize = codewordCount;
    int minimumSize = context.symbolInfo.dataCapacity;
    // Added only when there is room left and the final mode is 1, 2 or 3 (the C40, text or X12
    // encoder); ASCII, EDIFACT and Base256 endings get none.
    if (
        currentSize < minimumSize &&
            encodingMode != 0 && encodingMode != 5 && encodingMode != 4) {
      context.codewords.append((char) 254);
    }

    StringBuilder codewords = context.getCodewords();
    if (codewords.length() < minimumSize) {
      codewords.append((char) 129);
    }

    // Padding
    while (codewords.length() < minimumSize) {
      int tempVariable = (codewords.length() + 1);
      // Each pad value depends on its 1-based position: at length 5, tempVariable = 6, 149 * 6 %
      // 253 = 135, plus 130 gives 265, which exceeds 254 and wraps to 11.
      int randomizedNumberAssumingTheNext129IsThere = 149 * tempVariable % 253 + 1 + 129;
      if (randomizedNumberAssumingTheNext129IsThere > 254) {
        randomizedNumberAssumingTheNext129IsThere -= 254;
      }
      codewords.append((char) randomizedNumberAssumingTheNext129IsThere);
    }

    return context.getCodewords().toString();
  }

}
