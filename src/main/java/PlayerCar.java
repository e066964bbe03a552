/**
 * Runs one frame of driving physics for the player's car on fields inherited from Car. update
 * splits the velocity held in offsetX and offsetY into forward and lateral parts with the trig
 * tables, and while steering it turns the car about a speed-dependent pivot. It then moves
 * forwardSpeed toward the target slipSpeed set by the pedal flags, rebuilds the velocity and,
 * while steering, blends it with the old one. Inputs are one-shot: accelerate, applyBrake and
 * steerInput must be set before each update, which clears them at its end.
 */
public final class PlayerCar extends Car{

    int accelRate;
    private int brakeRate;
    int gripFactor;
    public int maxSpeed;
    int turnRate;
    private boolean accelerating;
    private boolean braking;
    int steerInput;
    public int forwardSpeed;
    public int lateralSpeed;
    /**
     * Target forward speed; forwardSpeed moves toward it each update, and with no pedal input it
     * keeps its last value.
     */
    int slipSpeed;
    /**
     * Counts consecutive steering updates and is reset by any update without steering.
     */
    int slideCounter;
    private boolean sliding = false;
    public PlayerCar() {
        this.angle = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.accelRate = 393216;
        this.brakeRate = 655360;
        this.maxSpeed = 8000000;
        this.gripFactor = 75;
        this.turnRate = 200;
        this.accelerating = false;
        this.braking = false;
        this.steerInput = 0;
        this.slipSpeed = 0;
    }
    
    public final void update(int i) {
        this.forwardSpeed = ((this.offsetX >> 8) * TrigTable.COS_TABLE[this.angleShifted >> 16]) - ((this.offsetY >> 8) * TrigTable.SIN_TABLE[this.angleShifted >> 16]);
        this.lateralSpeed = ((this.offsetX >> 8) * TrigTable.SIN_TABLE[this.angleShifted >> 16]) + ((this.offsetY >> 8) * TrigTable.COS_TABLE[this.angleShifted >> 16]);
        // Shifting then multiplying scales lateral speed by (128 + turnRate/2)/256, so turnRate
        // 200 keeps 228/256 and a lower turnRate damps sideways motion more.
        this.lateralSpeed = (this.lateralSpeed >> 8) * (128 + (this.turnRate >> 1));
        if (this.steerInput != 0) {
            this.slideCounter++;
            int abs = Math.abs(this.forwardSpeed);
            // the car turns around a pivot whose offset depends on the speed
            int pivotOffset = abs < 2000000 ? (-this.worldHeight) >> 17 : abs < 4000000 ? 0 : (this.worldHeight * 6) / 8 >> 16;
            // The pivot is saved here and the position is rebuilt from it after the angle changes,
            // so the car rotates about that point and not about its own position.
            int pivotX = this.posX + ((pivotOffset * TrigTable.COS_TABLE[this.angleShifted >> 16]) << 8);
            int pivotY = this.posY - ((pivotOffset * TrigTable.SIN_TABLE[this.angleShifted >> 16]) << 8);
            int i2;
            // Fast turning ramps with slideCounter: updates 1 to 3 use 240298, 4 and 5 use 540672,
            // and from 6 on 720896 with sliding set. Once sliding is set, this fast branch stays
            // in use down to a quarter of maxSpeed.
            if ((abs > this.maxSpeed / 2 || (this.sliding && abs > this.maxSpeed / 4))) {
                if (this.slideCounter <= 3) {
                    i2 = 240298;
                } else if (this.slideCounter <= 5) {
                    i2 = 540672;
                } else {
                    this.sliding = true;
                    i2 = 720896;
                }
            } else if (abs < this.maxSpeed / 10) {
                this.sliding = false;
                // Below a tenth of maxSpeed the rate grows with speed in whole units: maxSpeed
                // 3000000 and speed 150000 give 150000*5/300000 = 2, so the rate is 2 << 16, and a
                // stopped car does not turn.
                i2 = (Math.abs(this.forwardSpeed) * 5) / (this.maxSpeed / 10) << 16;
            } else {
                this.sliding = false;
                i2 = 240298;
            }
            int newAngle;
            // The first steering update turns a fixed half unit per steerInput step, ignoring both
            // i and the rate.
            if (this.slideCounter == 1) {
                newAngle = this.angleShifted + (this.steerInput << 15);
            } else {
                newAngle = this.angleShifted + (this.steerInput * ((i * i2) >> 10));
            }
            // Keeps angleShifted in 0..1048575 so that angleShifted >> 16 indexes 0..15; a single
            // correction is enough only while a step stays below 1048576.
            if (newAngle >= 1048576) {
                newAngle -= 1048576;
            } else if (newAngle < 0) {
                newAngle += 1048576;
            }
            this.angleShifted = newAngle;
            this.posX = pivotX - ((pivotOffset * TrigTable.COS_TABLE[this.angleShifted >> 16]) << 8);
            this.posY = pivotY + ((pivotOffset * TrigTable.SIN_TABLE[this.angleShifted >> 16]) << 8);
        } else {
            this.slideCounter = 0;
            this.sliding = false;
            // Without steering, the angle snaps to the middle of its current unit and any fraction
            // is dropped.
            this.angleShifted = (this.angle << 16) + 32768;
        }
        this.angle = this.angleShifted >> 16;
        if (this.accelerating) {
            // Below -10000 the car is reversing, so accelerating first brings the target back
            // toward 0 by brakeRate.
            if (this.slipSpeed >= -10000) {
                this.slipSpeed = Math.max(this.forwardSpeed + this.accelRate, this.slipSpeed);
            } else {
                this.slipSpeed = Math.min(this.forwardSpeed + this.brakeRate, 0);
            }
        } else if (this.braking) {
            // Braking lowers a forward target by brakeRate down to 0; once the target is at or
            // below 0, it backs up by half of accelRate per update.
            if (this.slipSpeed > 0) {
                this.slipSpeed = Math.max(this.forwardSpeed - this.brakeRate, 0);
            } else {
                this.slipSpeed = Math.min(this.forwardSpeed - (this.accelRate / 2), this.slipSpeed);
            }
        }
        // Clamps the target between -maxSpeed/2 and maxSpeed and snaps small values to 0.
        if (this.slipSpeed > this.maxSpeed) {
            this.slipSpeed = this.maxSpeed;
        } else if (this.slipSpeed < (-this.maxSpeed) >> 1) {
            this.slipSpeed = (-this.maxSpeed) >> 1;
        } else if (Math.abs(this.slipSpeed) < 10000) {
            this.slipSpeed = 0;
        }
        // forwardSpeed rises by at most accelRate and falls by at most brakeRate per update toward
        // the target.
        if (this.forwardSpeed < this.slipSpeed) {
            this.forwardSpeed = Math.min(this.forwardSpeed + this.accelRate, this.slipSpeed);
        } else {
            this.forwardSpeed = Math.max(this.forwardSpeed - this.brakeRate, this.slipSpeed);
        }
        if (Math.abs(this.lateralSpeed) < 10000) {
            this.lateralSpeed = 0;
        }
        int i3 = this.offsetX;
        int i4 = this.offsetY;
        // Rotates forward and lateral speed back into world offsets, using the same angle terms as
        // the split at the top.
        this.offsetX = ((this.forwardSpeed >> 8) * TrigTable.COS_TABLE[this.angleShifted >> 16]) + ((this.lateralSpeed >> 8) * TrigTable.SIN_TABLE[this.angleShifted >> 16]);
        this.offsetY = ((-(this.forwardSpeed >> 8)) * TrigTable.SIN_TABLE[this.angleShifted >> 16]) + ((this.lateralSpeed >> 8) * TrigTable.COS_TABLE[this.angleShifted >> 16]);
        // Sets the grip weight by speed band: with gripFactor 75 it is 165 below a quarter of
        // maxSpeed, 135 below half and 75 above, so a faster car keeps more of its old heading.
        int i5 = Math.abs(this.forwardSpeed) < this.maxSpeed / 4 ? (256 + this.gripFactor) >> 1 : Math.abs(this.forwardSpeed) < this.maxSpeed / 2 ? (256 + (this.gripFactor << 1)) / 3 : this.gripFactor;
        if (this.steerInput != 0) {
            // While steering, the new velocity is weighted by i5 and the old one by 255 - i5, in
            // 256ths, so a low weight lets the car slide along its previous direction.
            this.offsetX = ((255 - i5) * (i3 >> 8)) + (i5 * (this.offsetX >> 8));
            this.offsetY = ((255 - i5) * (i4 >> 8)) + (i5 * (this.offsetY >> 8));
            this.steerInput = 0;
        }
        // Clears the one-shot inputs, so the car coasts on the next update unless the caller sets
        // them again.
        this.accelerating = false;
        this.braking = false;
        this.steerInput = 0;
    }
    
    // A GameState.carSpecs row gives these four in this order.
    final void setSpecs(int maxSpeed, int accelRate, int turnRate, int gripFactor) {
        this.maxSpeed = maxSpeed;
        this.accelRate = accelRate;
        this.turnRate = turnRate;
        this.gripFactor = gripFactor;
    }

    /**
     * accelerate and applyBrake each clear the other's flag, so the last call before update wins.
     */
    public final void accelerate() {
        this.accelerating = true;
        this.braking = false;
    }

    public final void applyBrake() {
        this.accelerating = false;
        this.braking = true;
    }
}
