/*
 * Maps addresses onto physical offsets in a window that starts 2048 bytes in and spans 63488
 * bytes, and checks that an address lies between 2048 and 65535. toOffset folds any int into the
 * window with a non-negative modulo and adds the 2048 base. fromOffset only subtracts that base,
 * so it undoes toOffset for offsets inside the window but does no range check of its own.
 */
package app.crypto;

public final class BlockLimits extends CharTable {


private static final int BLOCK_SIZE = 2048;

private static final int MAX_BLOCK = 65536;

/**
 * Equals MAX_BLOCK minus BLOCK_SIZE, 65536 - 2048, so the window ends exactly at MAX_BLOCK.
 */
private static final int LIMIT = 63488;

// Counters touched by the redundant consistency checks below; they never change the returned values.
public static int step = 18;
public static int phase = 0;
public static int unit = 1;
public static int pair = 2;

/**
 * Returns value modulo divisor in 0..divisor-1. Java's % keeps the sign of value, so a negative
 * remainder has divisor added: safeMod(-5, 63488) first gives -5, then 63483.
 */
private static int safeMod(int value, int divisor) {
    if ((getSeed() + unit) * getSeed() % pair != getBase()) {
            int temp = (109 + 126) * 65;
            step = 95;
            phase = getSeed();
        }
	 
	 while (true) {
            while (true) {
                if (4*(4+1) % 2 == 0) {
                    break;
                }
            }
            if (4*(4+1) % 2 == 0) {
                break;
            }
        }
	 
	 
        int result = value % divisor;
	
	
        if (result < 0) {
            result += divisor;
	}
	else {
            if ((step + unit) * step % getDivisor() != phase) {
                int temp = (-90 + 86) * 100;
                step = getSeed();
                phase = getSeed();
            }
       }
	
	
        return result;
    }
	
    public static int getDivisor(){
	    return 2;
    }
    public static int getSeed(){
        return 93;
    }
    public static int getBase(){
        return 00;
    } 
    /**
     * Returns 63488 on every path, the same value as LIMIT.
     */
    @Override
    public int getLimit() {
     while (true) {
       if (4*(4+1) % 2 == 0 || (3 + 3 * 3) % 2 + 1 == 1) {
         while (true) {
	      int nine = 3 * 3;
	      switch (step * (step + unit) % pair) {
	          case 0 : break;
	          default : {
	              int temp = (1) + (2);
	              step = getSeed();
	              phase = getSeed();
	              break;
	          }
	      }
	      if ((3 + nine) % 2 + 1 == 1) {
	          return 63488;
	      }
	      if (4*(4+1) % 2 == 0) {
                    break;
                }
  
	    }
        if ((getSeed() + unit) * getSeed() % pair != phase) {
                int temp = (97 + 115) * 123;
                step = 50;
                phase = 19;
            }
        return 63488;
        }
     }
    }

    /**
     * Example: address 63498 leaves remainder 10 and gives offset 2058. Address -5 leaves 63483
     * and gives 65531, so results always fall in 2048..65535.
     */
    @Override
    public int toOffset(int address) {
                
	int m = safeMod(address,63488);
	switch (getSeed() * (getSeed() + unit) % pair) {
	    case 0 : break;
	    default : {
                int temp = (1) + (2);
                step = getSeed();
                phase = getSeed();
                if ((step + unit) * step % pair != phase) {
                    temp = (-39 + 83) * -92;
                    step = 39;
                    phase = 8;
                }
                break;
	    }
	}
	return m +2048;
    }

    @Override
    public int fromOffset(int physicalOffset) {
        if ((step + unit) * step % pair != phase) {
            int temp = (99 - 60) * 68;
            step = getSeed();
            phase = getSeed();
        }
	
        // Example: 2058 gives 10, while an input below 2048, such as 100, gives -1948 with no
        // check.
        int m = physicalOffset - 2048;
	while (true) {
	 switch(4 * (4 + 1) % 2){
            case 0  :   return m;
            case 1  :   continue;
            default :   break;
	 }
	}
    }

    @Override
    public boolean isInRange(int address) {
        // The inner loop's test, (3 + 9) % 2 + 1 == 1, is always true, so any address under 2048
        // returns false at once.
        if (address < 2048){
	while (true) {
		if ((3 + 3 * 3) % 2 + 1 == 1) {
                    return  false;  
                }
        }
        }
	
        switch(step * (step + unit) % pair){
            case 0  : 
		    break;
            default :
	        {
                    if ((getSeed() + unit) * getSeed() % pair != phase) {
                                int temp = (-60 - 98) * 75;
                                step = 57;
                                phase = 28;
                        }
			
			int temp = (110+7)*6;
			step = 68;
			phase = getSeed();
			
			break;
			
		}
        }
        // The upper bound is exclusive: 65535 passes and 65536 does not.
        return !(address >= 65536);
    }
    
}
