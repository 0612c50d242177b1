/*
 * Models riding speed as a function of road gradient, uses it to estimate travel time along a map
 * path, and plots the curve. The constructor derives a piecewise curve from three speeds: the
 * fixed descent speed below −20 %, a cubic from −20 % to 0, a line from 0 to mUe, and a hyperbola
 * beyond that. Neighbouring pieces meet with equal value and slope. estimateDuration applies the
 * curve either to the whole climb of a short path or to each entry of its gradient profile, and
 * returns milliseconds. print draws axes, grid and the curve for −20 % to +20 % onto a Graphics2D.
 */
package de.elbelio.tourenplaner.common;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.text.DecimalFormat;
import java.util.List;

public class SpeedCalculator {
    final double flatSpeed;
    final double climbSpeed;
    /**
     * Speeds are in km/h (estimateDuration divides by 3.6 for m/s), so dividing by 1000 turns
     * climbSpeed from vertical m/h into vertical km/h, the constant vertical rate of the
     * steep-climb piece.
     */
    final double climbSpeed2;
    final double descentSpeed;
    /**
     * Gradient, as a fraction, where the line hands over to the hyperbola:
     * 2·climbSpeed2/flatSpeed. Both pieces give flatSpeed/2 there, since mUe·q = −flatSpeed/2.
     */
    final double mUe;
    /**
     * Slope of the linear piece. It equals the hyperbola's slope −climbSpeed2/g² at g = mUe, so
     * the curve has no kink there.
     */
    final double q;
    /**
     * Not final because the constructor scales it by −2 after its first assignment.
     */
    double a;
    final double b;
    final double c;
    final double d;

    /**
     * Gradient as a fraction (−20 %); below it the speed is simply descentSpeed.
     */
    final double MIN_GRADIENT_FIX = -0.20;
    final DecimalFormat fmt = new DecimalFormat("0.0#");
    final DecimalFormat fmt2 = new DecimalFormat("0.##");

    /**
     * d = flatSpeed and c = q make the cubic match the line's value and slope at 0. a and b are
     * chosen so that at −0.2 the cubic equals descentSpeed with zero slope: 3aM² + 2bM + q = 0 and
     * aM³ + bM² + qM + flatSpeed = descentSpeed.
     */
    public SpeedCalculator(double flatSpeed, double climbSpeed, double descentSpeed) {
        this.flatSpeed = flatSpeed;
        this.climbSpeed = climbSpeed;
        this.descentSpeed = descentSpeed;

        this.climbSpeed2 = climbSpeed / 1000.0;
        this.mUe = this.climbSpeed2 * 2 / this.flatSpeed;
        this.q = -this.flatSpeed * this.flatSpeed / (4 * this.climbSpeed2);
        this.d = this.flatSpeed;
        this.c = this.q;
        this.a = (descentSpeed - this.flatSpeed - MIN_GRADIENT_FIX * .5 * this.q) / (MIN_GRADIENT_FIX * MIN_GRADIENT_FIX * MIN_GRADIENT_FIX);
        this.a *= -2.0;
        this.b = -1.5 * this.a * -0.20 - 0.5 * this.q / MIN_GRADIENT_FIX;
    }

    public double estimateSpeed(double gradient) {
        double speed;
        // Input is in percent while all coefficients work on fractions, so 5 % becomes 0.05.
        gradient = gradient / 100;
        // Example with flatSpeed 20 and climbSpeed 600: climbSpeed2 = 0.6, mUe = 0.06 and q ≈
        // −166.7. Then 3 % gives 20 − 5 = 15, 6 % gives 10 from either piece, and 10 % gives
        // 0.6/0.1 = 6.
        if (gradient < MIN_GRADIENT_FIX) {
            speed = descentSpeed;
        } else if (gradient < 0) {
            speed = this.a*Math.pow(gradient,3)+this.b*gradient*gradient+this.c*gradient+this.d;
        } else if (gradient <= this.mUe) {
            speed = this.flatSpeed + gradient * this.q;
        } else {
            // Constant vertical rate: doubling the gradient halves the speed.
            speed = this.climbSpeed2 / gradient;
        }
        return speed;
    }

    /**
     * The y range runs from 0 to estimateSpeed(−20), which is descentSpeed because the cubic
     * equals it at −0.2. Nothing is drawn below 50×60 pixels.
     */
    public void print(Graphics2D g2, int width, int height) {
        double topmargin = 10.0;
        double bottommargin = 30;
        double leftmargin = 20;
        double rightmargin = 10;
        double minX = -20;
        double maxX = 20;
        double minY = 0;
        double maxY = estimateSpeed(-20);
        int majorTicks= 5;
        int minorTicks =1;
        double xScale;
        double yScale;
        if (width<50||height<60) {
        	return;
        }
        xScale = (width - leftmargin - rightmargin) / (maxX-minX);
        yScale = (height - topmargin - bottommargin) / (maxY-minY);
        g2.clearRect(0, 0, width, height);
        g2.setColor(Color.black);

        g2.setStroke(new BasicStroke((float)1));
        double xVal;
        double yVal;
        double xLastTick=0;
        double xPreviousTick=0;
        double yLastTick=0;
        double yPreviousTick=0;
        // Screen x of gradient 0: gradient g is drawn at xCenter + g·xScale, which places the
        // speed axis at 0 %.
        double xCenter=leftmargin-minX*xScale;
        g2.setColor(Color.lightGray);
        // The +0.0001 absorbs floating-point drift so the +20 tick is still drawn.
        for (xVal=minX;xVal<=maxX+0.0001;xVal+=majorTicks) {
        	double x=xVal*xScale;
            g2.draw(new Line2D.Double(xCenter+x,height-bottommargin,xCenter+x,topmargin));
        }
        g2.setColor(Color.black);
        for (xVal=minX;xVal<=maxX+0.0001;xVal+=minorTicks) {
        	double x=xVal*xScale;
            g2.draw(new Line2D.Double(xCenter+x,height-bottommargin,xCenter+x,height-bottommargin+2));
        }

        for (xVal=minX;xVal<=maxX+0.0001;xVal+=majorTicks) {
        	double x=xVal*xScale;
            g2.draw(new Line2D.Double(xCenter+x,height-bottommargin,xCenter+x,height-bottommargin+5));
            // Tracks the two rightmost positive major ticks (15 and 20 after scaling) so that
            // "(%)" is placed midway between them, replacing a number label there.
            if (x>xLastTick) { 
            	xPreviousTick=xLastTick; 
            	xLastTick=x;
            }
            String s = fmt2.format(xVal);
            double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(s);
            g2.drawString(s, (int)(xCenter+x-textwidth/2.0), (int)(height-bottommargin+18));
        }
        // Needs at least two major ticks right of the axis.
        if (xPreviousTick>0) {
        	double x = (xLastTick+xPreviousTick)/2.0;
            double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth("(%)");
            g2.drawString("(%)", (int)(xCenter+x-textwidth/2.0), (int)(height-bottommargin+18));        	
        }

        g2.setColor(Color.lightGray);
        // Grid lines every 5 km/h from 0 up to maxY.
        for (yVal=0;yVal<=maxY+0.0001;yVal+=majorTicks) {
        	double y=yVal*yScale;
            g2.draw(new Line2D.Double(leftmargin,height-bottommargin-y,width-rightmargin,height-bottommargin-y));
        }
        g2.setColor(Color.black);
        for (yVal=0;yVal<=maxY+0.0001;yVal+=minorTicks) {
        	double y=yVal*yScale;
            g2.draw(new Line2D.Double(xCenter-2,height-bottommargin-y,xCenter,height-bottommargin-y));
        }
        for (yVal=0;yVal<=maxY+0.0001;yVal+=majorTicks) {
        	double y=yVal*yScale;
            g2.draw(new Line2D.Double(xCenter-5,height-bottommargin-y,xCenter,height-bottommargin-y));
            // y = 0 never passes the test, so the "(km/h)" label needs maxY ≥ 10 to have two ticks
            // above zero.
            if (y>yLastTick) { 
            	yPreviousTick=yLastTick; 
            	yLastTick=y;
            }
            String s = fmt2.format(yVal);
            double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(s);
            g2.drawString(s, (int)(xCenter-8-textwidth+0.5), (int)(height-bottommargin-y+4));
        }
        if (yPreviousTick>0) {
        	double y = (yLastTick+yPreviousTick)/2.0;
            double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth("(km/h)");
            g2.drawString("(km/h)", (int)(xCenter-6-textwidth+0.5), (int)(height-bottommargin-y+4));        
        }
        
        g2.draw(new Line2D.Double(xCenter,height-bottommargin,xCenter,topmargin));
        g2.draw(new Line2D.Double(leftmargin,height-bottommargin,width-rightmargin,height-bottommargin));
        g2.draw(new Line2D.Double(leftmargin,topmargin,width-rightmargin,topmargin));
        
         g2.setColor(Color.red);
        // Starting at MAX_VALUE makes the 1e8 check skip the first sample, which only sets the
        // starting point of the polyline.
        double lastSpeed=Double.MAX_VALUE;
        double lastGradient=minX;
        // Samples the curve every 0.1 % and joins neighbouring samples with red segments.
        for (double gradient=minX;gradient<maxX+0.0001; gradient+=0.1) {
            double speed = estimateSpeed(gradient);
            if (lastSpeed<100000000.0)
            g2.draw(new Line2D.Double(xCenter+lastGradient*xScale,height-bottommargin-lastSpeed*yScale,
            		                  xCenter+gradient*xScale,height-bottommargin-speed*yScale));
            lastSpeed = speed;
            lastGradient = gradient;
        }
        g2.setColor(Color.black);
    }
    /**
     * Returns milliseconds. The length from Path.estimateLength is treated as kilometres: below
     * 0.1 (100 m) it is converted to metres, and one average gradient 100·climb/len is used; for
     * example, 5 m climb over 50 m gives 10 %.
     */
    public int estimateDuration(Path path, Landmark start) {
        double duration = 0.0;
        DecimalFormat fmt = new DecimalFormat("0.0");

        double len = Path.estimateLength(path);
        if (len < 0.1) {
            len = len * 1000;
            double climb = path.getClimb(start);
            double gradient = 100 * climb / len;
            // Dividing by 3.6 converts km/h to m/s, so len/speed gives seconds.
            double speed = estimateSpeed(gradient) / 3.6;
            duration = len / speed;
            // Diagnostic line on stdout, written only for short paths.
            System.out.println("xpath" + path.getId() + ";" + fmt.format(climb) + " Hm;"
                    + fmt.format(len) + " m;" + fmt.format(gradient) + " %;" + fmt.format(speed)
                    + " m/s;" + fmt.format(speed * 3.6) + "km/h;" + fmt.format(duration) + " s;");
        } else {

            // Each entry is used as {length in metres, gradient in percent}, and its seconds are
            // summed.
            List<double[]> gradients = path.getGradientProfile(len, start, 0.1, true);

            for (double[] gradient : gradients) {
                double speed = estimateSpeed(gradient[1]) / 3.6;
                double time = gradient[0] / speed;
                duration += time;
            }
        }

        // Seconds to milliseconds, truncated toward zero to int.
        return (int) (duration * 1000.);
    }
}
